package com.lorvirix.cortex.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Builds query parameters. Options that take a path apply to the property at that path and are
 * sent under "<path>.<option>" (e.g. "c_steps.sort"); without a path under the option name.
 */
public class APIParameterFactory {

    private APIParameterFactory() {
    }

    /** Each member becomes a parameter: strings as they are, other values as JSON text. */
    public static APIParameters parametersWithCustomParameters(JsonObject query) {
        APIParameters parameters = new APIParameters();
        if (query != null) {
            for (Map.Entry<String, JsonElement> entry : query.entrySet()) {
                JsonElement value = entry.getValue();
                boolean isString = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
                parameters.addParameter(entry.getKey(), isString ? value.getAsString() : value.toString());
            }
        }
        return parameters;
    }

    public static APIParameters parametersWithCustomParameters(String key, String value) {
        APIParameters parameters = new APIParameters();
        parameters.addParameter(key, value);
        return parameters;
    }

    /** Adds one "include" value per path to a copy of the base parameters. */
    public static APIParameters parametersWithIncludePaths(APIParameters base, String... paths) {
        return withPaths(base, "include", paths);
    }

    /** Adds one "expand" value per path to a copy of the base parameters. */
    public static APIParameters parametersWithExpandPaths(APIParameters base, String... paths) {
        return withPaths(base, "expand", paths);
    }

    public static APIParameters parametersWithParameters(APIParameters... parametersList) {
        APIParameters parameters = new APIParameters();
        for (APIParameters other : parametersList) {
            parameters.addParameters(other);
        }
        return parameters;
    }

    /** {"field": 1 | -1}; a null sort gives no parameter. */
    public static APIParameters parametersWithSort(JsonObject sort, String path) {
        return withJson("sort", sort, path);
    }

    public static APIParameters parametersWithWhere(JsonObject where, String path) {
        return withJson("where", where, path);
    }

    /** A where clause {"key": {"$in": [values]}}. */
    public static APIParameters parametersWithValueIn(String key, List<String> values, String path) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        JsonObject in = new JsonObject();
        in.add("$in", array);
        JsonObject where = new JsonObject();
        where.add(key, in);
        return parametersWithWhere(where, path);
    }

    public static APIParameters parametersWithPipeline(JsonArray pipeline, String path) {
        return withJson("pipeline", pipeline, path);
    }

    /** Filters notifications by type; a null type gives no parameter. */
    public static APIParameters parametersWithNotificationType(String typeId) {
        return parametersWithCustomParameters("type", typeId);
    }

    private static APIParameters withPaths(APIParameters base, String key, String... paths) {
        APIParameters parameters = new APIParameters();
        parameters.addParameters(base);
        for (String path : paths) {
            parameters.addParameter(key, path);
        }
        return parameters;
    }

    private static APIParameters withJson(String option, JsonElement value, String path) {
        APIParameters parameters = new APIParameters();
        if (value != null) {
            parameters.addParameter(path == null ? option : path + "." + option, value.toString());
        }
        return parameters;
    }
}
