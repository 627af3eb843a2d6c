package com.lorvirix.axon.model.base;

import com.lorvirix.cortex.model.Fault;

import java.util.ArrayList;
import java.util.List;

/**
 * present a Fault object
 */

@SuppressWarnings("unused")

public class AxonFault extends Fault {

    /**
     * constructor
     *
     * @param name a fault name
     * @param code a cortex fault code
     * @param message an error message
     * @param path a Cortex path to the error
     * @param reason a reason identifique
     * @param faults a list of sub faults
     */

    public AxonFault(String name, String code, String message, String path, String reason, List<Fault> faults) {

        super(name, code, message, path, reason, faults);

    }

    /**
     * constructor.  presents a local generated fault with a specific code
     *
     * @param code a fault code
     * @param message an error message
     * @param path a Cortex path to the error
     *
     * @return an AxonFault
     */

    @SuppressWarnings("SameParameterValue")
    public static AxonFault faultWithCode(String code, String message, @SuppressWarnings("SameParameterValue") String path) {
        // Local faults are always named "Local fault" and carry no reason and no subfaults.
        return new AxonFault("Local fault", code, message, path, null, null);
    }

    /**
     * add a sub fault to this list of faults
     *
     * @param fault a fault
     */

    public void addSubfault(Fault fault) {
        // Builds a new list instead of adding to the current one, so a list earlier returned by
        // getSubfaults keeps its old contents.
        ArrayList<Fault> subfaults;
        if (this.getSubfaults().size() > 0) {
            subfaults = new ArrayList<>(this.getSubfaults());
        } else {
            subfaults = new ArrayList<>();
        }

        subfaults.add(fault);
        this.setSubfaults(subfaults);
    }

    /**
     * set the code
     *
     * @param code a code
     */

    public void setCode(String code) {
        // Writes the inherited field directly; the setters below do the same for message, path and
        // reason.
        this.code = code;
    }

    /**
     * set the message
     *
     * @param message a message
     */

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * set the path
     *
     * @param path a path
     */

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * set the reason
     *
     * @param reason a reason
     */

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * set an array of subfaults
     *
     * @param faults an array of faults
     */

    public void setSubfaults(ArrayList<Fault> faults) {
        // Stores the given list itself, so later changes to that list show in this fault.
        this.subfaults = faults;
    }
}
