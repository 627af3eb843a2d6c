/*
 * Tower of Hanoi active task whose only addition is the disk count, read from the wrapped instance
 * as a Number on each call.
 */
package com.lorvirix.axon.model.task.active;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class TowerOfHanoiActiveTask extends ActiveTask {

    public TowerOfHanoiActiveTask(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }

    public Number getNumberOfDisks() {
        return instance.numberValueWithPropertyName("c_number_of_disks");
    }
}
