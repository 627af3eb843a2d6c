/*
 * Models an error that comes from server JSON or is built on the client. Gson fills the fields
 * from JSON keys, and a fault can hold nested faults under the "faults" key. getDescription
 * renders the fault and each nested fault, recursively, into one text block. equals and hashCode
 * treat two faults as the same when their name and code match.
 */
package com.lorvirix.cortex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.ListIterator;

public class Fault implements Serializable {

    /**
     * Read from JSON only. The constructor never sets it, so faults built in code keep it null.
     */
    @SerializedName("errCode")
    public String errCode;

    @SerializedName("name")
    public String name;

    @SerializedName("code")
    public String code;

    @SerializedName("message")
    public String message;

    @SerializedName("path")
    public String path;

    @SerializedName("reason")
    public String reason;

    /**
     * The JSON key is "faults" although the field is named subfaults. It may be null, which
     * getDescription checks before iterating.
     */
    @SerializedName("faults")
    public List<Fault> subfaults;

    public Fault(String name, String code, String message, String path, String reason, List<Fault> subfaults) {
        this.name = name;
        this.code = code;
        this.message = message;
        this.path = path;
        this.reason = reason;
        this.subfaults = subfaults;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Fault)) {
            return false;
        }

        Fault trgFault = (Fault) obj;
        // Only name and code count, so faults that differ only in message, path or reason are
        // equal.
        return (this.name.equals(trgFault.name) && this.code.equals(trgFault.code));
    }

    public String getCode() {
        return code;
    }

    /**
     * Joins the non-null parts with " - ", so code "404", name "HTTP" and message "NotFound" give
     * "404 - HTTP - NotFound\n". A null code leaves the text starting with " - ".
     */
    public String getDescription() {

        StringBuilder outDescription = new StringBuilder();
        if (code != null) {
            outDescription.append(code);
        }
        if (name != null) {
            outDescription.append(" - ");
            outDescription.append(name);
        }
        if (message != null) {
            outDescription.append(" - ");
            outDescription.append(message);
        }
        if (reason != null) {
            outDescription.append(" - ");
            outDescription.append(reason);
        }
        if (path != null) {
            outDescription.append(" - ");
            outDescription.append("path: ");
            outDescription.append(path);
        }
        outDescription.append("\n");
        if (subfaults != null) {
            ListIterator<Fault> faultListIterator = getSubfaults().listIterator();
            while (faultListIterator.hasNext()) {
                Fault subFault = faultListIterator.next();
                // Each nested fault recurses, so deeper levels get their own "*Sub Fault: " lines,
                // each ending in the newline its own description adds.
                outDescription.append("*Sub Fault: ");
                outDescription.append(subFault.getDescription());

                // An extra newline after the last subfault closes the group.
                if (!faultListIterator.hasNext()) {
                    outDescription.append("\n");
                }
            }
        }

        return outDescription.toString();
    }

    public String getErrCode() {
        return errCode;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getReason() {
        return reason;
    }

    public List<Fault> getSubfaults() {
        return subfaults;
    }

    @Override
    public int hashCode() {

        // Uses the same two fields as equals, so equal faults hash alike. Name "HTTP" with code
        // "404" hashes the string "HTTP404".
        return (this.name + this.code).hashCode();
    }
}
