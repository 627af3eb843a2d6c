/*
 * Single-method callback that receives one object of the given type.
 */
package com.lorvirix.cortex.callbacks;

public interface ObjectCallback<ObjectType> {

    void call(ObjectType object);

}
