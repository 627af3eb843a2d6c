package com.lorvirix.axon.callbacks;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.Fault;

/**
 * Result of parsing a response body as a JSON object
 */
public interface JSonObjectParseResponseCallback {

    void onObjectResult(JsonObject object);

    void onFaultResult(Fault fault);
}
