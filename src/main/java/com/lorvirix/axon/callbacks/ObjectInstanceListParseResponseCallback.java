package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.Fault;

import java.util.List;

/**
 * Result of parsing a response body as a list of object instances
 */
public interface ObjectInstanceListParseResponseCallback {

    /**
     * @param objects parsed instances
     * @param hasMore true if the server holds more objects than the list
     */
    void onObjectResult(List<ObjectInstance> objects, Boolean hasMore);

    void onFaultResult(Fault fault);
}
