/*
 * Receives loaded data with the source it came from, or a fault.
 */
package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.DataSource;
import com.lorvirix.cortex.model.Fault;

public interface DataWithSourceOrFaultCallback<DataType> {
    void call(DataType data, DataSource source, Fault fault);
}
