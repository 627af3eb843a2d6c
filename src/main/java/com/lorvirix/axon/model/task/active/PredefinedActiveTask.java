/*
 * Active task subtype with no properties of its own, built either through its constructor or
 * through a static factory that simply calls it.
 */
package com.lorvirix.axon.model.task.active;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class PredefinedActiveTask extends ActiveTask {

    public PredefinedActiveTask(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }

    /**
     * Equivalent to the constructor and returns a new wrapper on each call.
     */
    public static PredefinedActiveTask createPredefinedActiveTask(@NonNull ObjectInstance i) {
        return new PredefinedActiveTask(i);
    }
}
