package com.lorvirix.axon.model.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.ReferencePropertyInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.ArrayList;
import java.util.List;

/**
 * The abstract base class for specific task implementations. This class wraps a corresponding {@code c_task} object
 * in Lorvirix Cortex.
 */
public abstract class Task extends AxonObject {

    /**
     * Null means not loaded yet. After the first getBranches call it is never null.
     */
    @VisibleForTesting public List<Reference> branches;
    public boolean completed;
    /**
     * An empty list doubles as the "not loaded" marker for getSteps.
     */
    @VisibleForTesting public List<Reference> steps = new ArrayList<>();
    /**
     * Local state only. Neither this nor completed is read from or saved to the instance.
     */
    public TaskState taskState = TaskState.Unknown;

    public Task(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }

    @NonNull
    private List<Reference> loadStepsFromObjectInstance(ObjectInstance i) {
        List<Reference> list = new ArrayList<>();
        List<ReferencePropertyInstance> pList = (List<ReferencePropertyInstance>) i.valueForPropertyWithName("c_steps");
        // A missing or empty c_steps gives an empty list, never null.
        if (pList != null && pList.size() > 0) {
            for (ReferencePropertyInstance p : pList) {
                list.add(p.getValue());
            }
        }
        return list;
    }

    @NonNull
    public List<Reference> getBranches() {
        // Cached even when empty, so branches are read once, unlike steps.
        if (branches == null) {
            branches = new ArrayList<>();
            List<ReferencePropertyInstance> pList = (List<ReferencePropertyInstance>) instance.valueForPropertyWithName("c_branches");
            if (pList != null && pList.size() > 0) {
                for (ReferencePropertyInstance p : pList) {
                    Reference referenceBranchTask = p.getValue();
                    branches.add(referenceBranchTask);
                }
            }
        }
        return branches;
    }

    @Nullable
    public String getCode() {
        return instance.stringValueWithPropertyName("c_code");
    }

    /**
     * Gets the description of this {@code Task}.
     *
     * @return A {@code String} with the description of this {@code Task}, or null if none was retrieved from Cortex.
     */
    @Nullable
    public String getDescription() {
        return instance.stringValueWithPropertyName("c_description");
    }

    /**
     * Gets the name of this {@code Task}.
     *
     * @return A {@code String} with name of this {@code Task}, or null if none was retrieved from Cortex.
     */
    @Nullable
    public String getName() {
        return instance.stringValueWithPropertyName("c_name");
    }

    @NonNull
    public List<Reference> getSteps() {
        // A task with no steps reloads on every call, and each reload puts in a new list object.
        if (steps.size() == 0) {
            this.steps = loadStepsFromObjectInstance(instance);
        }
        return steps;
    }

    /**
     * Queries the {@code c_study} reference.
     *
     * @return The {@code Reference} to study object for this {@code Task}, or null if not available.
     */
    @Nullable
    public Reference getStudy() {
        return instance.referenceValueWithPropertyName("c_study");
    }

    /**
     * Gets the subject status value on task failure. For example, "in-recovery" may have the status
     * description "Patient recovering from surgery"
     *
     * @return The {@code c_set_subject_status_failure} value, or null if none.
     */
    @Nullable
    public String getSubjectFailureStatusValue() {
        return instance.stringValueWithPropertyName("c_set_subject_status_failure");
    }

    /**
     * Gets the subject status value on task success. For example, "in-recovery" may have the status
     * description "Patient recovering from surgery"
     *
     * @return The {@code c_set_subject_status_success} value, or null if none.
     */
    @Nullable
    public String getSubjectSuccessStatusValue() {
        return instance.stringValueWithPropertyName("c_set_subject_status_success");
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setIsCompleted(boolean isCompleted) {
        this.completed = isCompleted;
    }

    @NonNull
    public TaskType getType() {
        String type = instance.stringValueWithPropertyName("c_type");
        return TaskType.getTaskTypeFromString(type);
    }

    public void setState(TaskState newState) {
        // Locks on the wrapped instance, so it shares a monitor with any other code that locks on
        // it.
        synchronized (instance) {
            if (taskState != newState) {
                taskState = newState;
            }
        }
    }
}
