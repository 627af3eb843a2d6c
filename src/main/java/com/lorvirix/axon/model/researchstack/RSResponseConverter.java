/*
 * Turns ResearchStack step results into JSON objects that carry the answer under a c_value key.
 * How the result is read depends on the Lorvirix step type. Location answers become a point
 * object, choice answers are split into arrays, and other results are mapped by their runtime
 * type.
 */
package com.lorvirix.axon.model.researchstack;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvirix.axon.model.step.StepType;

import org.researchstack.backbone.result.StepResult;

public class RSResponseConverter {

    /**
     * The location's string form must be "lat:lon". It becomes a Point whose coordinates list
     * longitude first, both as strings: "40.7:-74.0" gives ["-74.0", "40.7"]. Input with no colon
     * throws ArrayIndexOutOfBoundsException.
     */
    public static JsonObject generateLocationJSON(final Object locationObject) {
        final JsonObject location = new JsonObject();
        location.addProperty("type", "Point");
        final JsonArray coordinates = new JsonArray();
        final String[] lonLat = String.valueOf(locationObject).split(":");
        coordinates.add(lonLat[1]); // insert lon first
        coordinates.add(lonLat[0]); // insert lat second
        location.add("coordinates", coordinates);
        return location;
    }

    /**
     * A null result gives an empty object with no c_value. ImageCapture, Boolean and Date results
     * must be strings, or the cast throws ClassCastException.
     */
    public JsonObject getValueFromRSResultStep(@NonNull final StepType stepType, @NonNull final StepResult stepResult) {
        final JsonObject object = new JsonObject();
        if (stepResult != null && stepResult.getResult() != null) {
            final Object result = stepResult.getResult();
            switch (stepType) {
                case Location:
                    object.add("c_value", generateLocationJSON(result));
                    break;
                case ImageCapture:
                    object.addProperty("c_value", (String) result);
                    break;
                case TextChoice:
                    final JsonArray choices = new JsonArray();
                    // A colon-separated answer becomes an array of strings: "a:b" gives ["a",
                    // "b"].
                    final String omniStrings[] = String.valueOf(result).split(":");
                    for (String s : omniStrings) {
                        choices.add(s);
                    }
                    object.add("c_value", choices);
                    break;
                case Boolean:
                    // Only the string "true", ignoring case, gives true; every other string gives
                    // false.
                    object.addProperty("c_value", Boolean.parseBoolean((String) result));
                    break;
                case Date:
                    object.addProperty("c_value", (String) result);
                    break;
                default:
                    // Other step types are mapped by the result's runtime type. In an array, only
                    // String and Number elements are kept and others are skipped. Any other result
                    // type throws.
                    if (result instanceof Boolean) {
                        object.addProperty("c_value", (Boolean) result);
                    } else if (result instanceof Number) {
                        object.addProperty("c_value", (Number) result);
                    } else if (result instanceof String) {
                        object.addProperty("c_value", (String) result);
                    } else if (result instanceof Object[]) {
                        final JsonArray arr = new JsonArray();
                        final Object[] array = (Object[]) result;
                        for (int a = 0; a < array.length; a++) {
                            if (array[a] instanceof String) {
                                arr.add("" + array[a]);
                            } else if (array[a] instanceof Number) {
                                arr.add((Number) array[a]);
                            }
                        }
                        object.add("c_value", arr);
                    } else {
                        throw new RuntimeException("not supported");
                    }
                    break;
            }
        }
        return object;
    }
}
