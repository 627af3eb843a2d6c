/*
 * Gives typed read access to one stored record held in a wrapped ObjectInstance. Each getter looks
 * up one fixed property name and returns it as a reference, nested document, date, string or
 * number. No state is kept beyond the instance passed to the superclass constructor, and nothing
 * here writes to it.
 */
package com.lorvirix.axon.model.health;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.Date;
import java.util.Map;

public class HKSample extends AxonObject {

    public HKSample(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public Reference getAccount() {
        return instance.referenceValueWithPropertyName("c_account");
    }

    /**
     * The device is a nested document, returned as a map from property name to PropertyInstance;
     * getSource works the same way.
     */
    public Map<String, PropertyInstance> getDevice() {
        return instance.documentValueWithPropertyName("c_device");
    }

    /**
     * The end may be null, as may the start below.
     */
    @Nullable
    public Date getEnd() {
        return instance.dateValueWithPropertyName("c_end");
    }

    public String getIdentifier() {
        return instance.stringValueWithPropertyName("c_identifier");
    }

    public String getLorvirixUDID() {
        return instance.stringValueWithPropertyName("c_muuid");
    }

    public Map<String, PropertyInstance> getSource() {
        return instance.documentValueWithPropertyName("c_source");
    }

    @Nullable
    public Date getStart() {
        return instance.dateValueWithPropertyName("c_start");
    }

    public String getUUID() {
        return instance.stringValueWithPropertyName("c_uuid");
    }

    public String getUnit() {
        return instance.stringValueWithPropertyName("c_unit");
    }

    public Number getValue() {
        return instance.numberValueWithPropertyName("c_value");
    }

}
