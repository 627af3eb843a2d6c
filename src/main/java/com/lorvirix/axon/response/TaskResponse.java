package com.lorvirix.axon.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

/**
 * A {@code TaskResponse} wraps a {@code c_task_response} {@link ObjectInstance} variant.
 */
public class TaskResponse extends AxonObject {

    public TaskResponse(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }

    public Reference getAccount() {
        return instance.referenceValueWithPropertyName("c_account");
    }

    /**
     * Safely gets the updated date of this ObjectInstance, falling back to the created date.
     *
     * @return A cloned copy of the updated date, or of the created date if there is no updated date, or
     * null if neither is set
     */
    @Nullable
    public Date getLastUpdatedTime() {
        if (instance.getUpdated() != null) {
            // Cloned so callers cannot change the instance's own Date.
            return (Date) instance.getUpdated().clone();
        } else if (instance.getCreated() != null) {
            return (Date) instance.getCreated().clone();
        }
        return null;
    }

    public Reference getTask() {
        return instance.referenceValueWithPropertyName("c_task");
    }

    public UUID getUUID() {
        return instance.UUIDValueWithPropertyName("c_uuid");
    }

    public boolean isCompleted() {
        // A missing c_completed counts as not completed.
        Boolean completed = instance.booleanValueWithPropertyName("c_completed");
        return completed != null ? completed.booleanValue() : false;
    }

    public boolean isSucceess() {
        Boolean success = instance.booleanValueWithPropertyName("c_success");
        // A missing c_success counts as failure.
        return success != null ? success.booleanValue() : false;
    }

    /**
     * Orders responses by updated date, oldest first, with no fallback to the created date.
     */
    public static class ByDateComparator implements Comparator<TaskResponse> {

        @Override
        public int compare(TaskResponse taskResponse, TaskResponse t1) {
            // Both responses must have an updated date. A null one throws NullPointerException.
            return taskResponse.instance.getUpdated().compareTo(t1.instance.getUpdated());
        }
    }
}
