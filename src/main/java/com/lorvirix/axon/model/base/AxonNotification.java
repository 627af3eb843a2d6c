/*
 * Notifications can only be made through Builder, because the constructor is private. addFault
 * replaces any earlier fault, and addInfo overwrites the value of a key that is already present.
 */
package com.lorvirix.axon.model.base;

import com.lorvirix.cortex.model.Fault;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Payload of an SDK notification: an optional fault plus string info (e.g. "c_task" id)
 */
public class AxonNotification implements Serializable {

    private final Fault fault;
    private final HashMap<String, String> info;

    private AxonNotification(Fault fault, HashMap<String, String> info) {
        this.fault = fault;
        this.info = info;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Fault getFault() {
        return fault;
    }

    public Map<String, String> getInfo() {
        return info;
    }

    public static class Builder {
        private Fault fault;
        private final HashMap<String, String> info = new HashMap<>();

        public Builder addFault(Fault fault) {
            this.fault = fault;
            return this;
        }

        public Builder addInfo(String key, String value) {
            info.put(key, value);
            return this;
        }

        public AxonNotification build() {
            // The info map is copied here, so adding to the same builder after build() does not
            // change notifications that were already built.
            return new AxonNotification(fault, new HashMap<>(info));
        }
    }
}
