/* A small stand-in for Google Fit (com.google.android.gms.fitness), written from this project's callers: it stands for the device's fitness store. */
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;

/** The value of one field of a data point. */
public final class Value {
    private final int format;
    private boolean set;
    private int intValue;
    private float floatValue;
    private String stringValue;
    private final Map<String, Float> mapValue = new HashMap<>();

    Value(int format) {
        this.format = format;
    }

    public int getFormat() {
        return format;
    }

    /**
     * The getters here return the stored value whatever the format, giving 0 or null when nothing
     * was set; Fit's Value throws IllegalStateException when asked for a format it does not hold.
     */
    public int asInt() {
        return intValue;
    }

    public float asFloat() {
        return floatValue;
    }

    public String asString() {
        return stringValue;
    }

    public void setInt(int value) {
        intValue = value;
        set = true;
    }

    public void setFloat(float value) {
        floatValue = value;
        set = true;
    }

    public void setKeyValue(String key, float value) {
        mapValue.put(key, value);
        set = true;
    }

    @Override
    public String toString() {
        if (!set) {
            return "unset";
        }
        switch (format) {
            case Field.FORMAT_INT32:
                return Integer.toString(intValue);
            case Field.FORMAT_FLOAT:
                return Float.toString(floatValue);
            case Field.FORMAT_STRING:
                return stringValue;
            default:
                return mapValue.toString();
        }
    }
}
