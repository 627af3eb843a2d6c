package com.lorvirix.axon.model.task.active;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * Base of the tasks the participant performs with the device (no question steps of their own).
 */
public abstract class ActiveTask extends Task {

    public ActiveTask(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }
}
