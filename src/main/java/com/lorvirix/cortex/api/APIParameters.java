package com.lorvirix.cortex.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Query parameters of a request. A key may hold several values; each is sent as its own
 * key=value pair. Structured values (where, sort, pipeline ...) are JSON text.
 */
public class APIParameters {

    private final MultiMap parameters = new MultiMap();

    public APIParameters() {
    }

    /** Appends a value under the key; a null value is ignored. */
    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    /** Appends all values of the other parameters. */
    public void addParameters(APIParameters other) {
        if (other != null) {
            parameters.putAll(other.parameters);
        }
    }

    public MultiMap getParametersAsMultiMap() {
        return parameters;
    }

    /**
     * The pairs with their values percent-encoded, for Retrofit's encoded query maps.
     */
    public QueryMap getParametersAsQueryMap() {
        QueryMap queryMap = new QueryMap();
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            for (String value : entry.getValue()) {
                queryMap.put(entry.getKey(), encode(value));
            }
        }
        return queryMap;
    }

    /**
     * "key=value&key2=value2" with encoded values and no leading "?".
     */
    public String getParametersAsQueryString() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            for (String value : entry.getValue()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(encode(entry.getKey())).append('=').append(encode(value));
            }
        }
        return query.toString();
    }

    /**
     * The parameters as one JSON object: a key with one value maps to it, with several to an
     * array of them.
     */
    public String getParametersAsJson() {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            List<String> values = entry.getValue();
            if (values.size() == 1) {
                json.addProperty(entry.getKey(), values.get(0));
            } else {
                JsonArray array = new JsonArray();
                for (String value : values) {
                    array.add(value);
                }
                json.add(entry.getKey(), array);
            }
        }
        return json.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
