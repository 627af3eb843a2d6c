/*
 * Builds faults on the client side instead of from server JSON. Static factories produce HTTP
 * status faults and coded local faults. An instance can gather subfaults through addSubfault and
 * is then broadcast with notifyFault to listeners of the shared notification center.
 */
package com.lorvirix.cortex.model;

import com.lorvirix.cortex.localnotifications.NotificationCenter;

import java.util.LinkedList;
import java.util.List;

public class LocalFault extends Fault {

    public LocalFault(String name, String code, String message, String path, String reason, List<Fault> subfaults) {
        super(name, code, message, path, reason, subfaults);
        this.name = name;
        this.code = code;
        this.message = message;
        this.path = path;
        this.reason = reason;
        this.subfaults = subfaults;
    }

    /**
     * The name is always "HTTP" and the status goes into code as text, with the reason phrase as
     * message. For example, 404 gives code "404" and message "NotFound", while an unlisted status
     * such as 418 gets "HTTP error".
     */
    public static LocalFault HTTPFault(int code) {

        String faultName;
        switch (code) {
            case 400:
                faultName = "BadRequest";
                break;
            case 401:
                faultName = "Unauthorized";
                break;
            case 403:
                faultName = "Forbidden";
                break;
            case 404:
                faultName = "NotFound";
                break;
            case 500:
                faultName = "InternalServerError";
                break;
            case 501:
                faultName = "NotImplemented";
                break;
            case 502:
                faultName = "BadGateway";
                break;
            case 503:
                faultName = "ServiceUnavailable";
                break;
            case 504:
                faultName = "GatewayTimeout";
                break;
            default:
                faultName = "HTTP error";
                break;
        }
        return new LocalFault("HTTP", String.valueOf(code), faultName, null, null, null);
    }

    public static LocalFault cantParseErrorOrFault(String fileName) {

        return createLocalFault("kLocalFaultCodeCantParseErrorOrFault",
                "Can't parse data into NSError nor MDFault objects.", fileName);
    }

    public static LocalFault cantParseErrorOrFaultWithMessage(String outputMessage, String fileId) {

        return createLocalFault("kLocalFaultCodeCantParseErrorOrFault",
                outputMessage, fileId);
    }

    /**
     * The name is empty, so equality between faults from these factories depends on code alone.
     * The path holds whatever file name, id or parameter path the caller passed.
     */
    public static LocalFault createLocalFault(String code, String message, String path) {

        return new LocalFault("", code, message, path, null, null);
    }

    public static LocalFault failureFlowNoFault(String fileName) {

        return createLocalFault("kLocalFaultCodeUnhandledError",
                "Failure flow path callback with no MDFault object from server.", fileName);

    }

    public static LocalFault invalidParameter(String path) {

        return createLocalFault("kLocalFaultCodeIllegalParameter",
                "Invalid parameter. It's either nil or not set properly.", path);
    }

    /**
     * Creates the list on first use, so a fault built with null subfaults can still gather
     * children.
     */
    public void addSubfault(Fault fault) {

        if (this.subfaults == null) {
            this.subfaults = new LinkedList<>();
        }
        this.subfaults.add(fault);
    }

    @Override
    public String getErrCode() {
        // Falls back to code when errCode is null or empty. That is the usual case for faults
        // built here, since no constructor sets errCode.
        return (errCode == null || errCode.isEmpty()) ? code : errCode;
    }

    /**
     * Posts this fault as the notification object under the local-fault key, so observers receive
     * the instance itself.
     */
    public void notifyFault() {

        NotificationCenter notificationManager = NotificationCenter.defaultCenter();

        notificationManager.postNotification("kMDNotificationLocalFaultNotification", this);
    }
}
