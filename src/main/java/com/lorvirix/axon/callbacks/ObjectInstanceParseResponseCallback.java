package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.Fault;

/**
 * Result of parsing a response body as one object instance
 */
public interface ObjectInstanceParseResponseCallback {

    void onObjectResult(ObjectInstance object);

    void onFaultResult(Fault fault);
}
