/*
 * Maps each string key to a list of string values and appends on put instead of replacing. Merging
 * copies the other map value by value.
 */
package com.lorvirix.cortex.api;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiMap extends HashMap<String, List<String>> {

    /**
     * Null keys and values are ignored. The list is made on first use, so {a=[x]} plus
     * put("a","y") gives {a=[x,y]}.
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            List<String> values = get(key);
            if (values == null) {
                values = new ArrayList<>();
                super.put(key, values);
            }
            values.add(value);
        }
    }

    public void putAll(@NonNull MultiMap from) {
        if (from != null) {
            for (Map.Entry<String, List<String>> entry : from.entrySet()) {
                String key = entry.getKey();
                for (String value : entry.getValue()) {
                    put(key, value);
                }
            }
        }
    }

}
