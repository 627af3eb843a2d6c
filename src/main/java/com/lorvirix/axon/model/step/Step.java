package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.io.Serializable;

/**
 * Represents a single response interaction with a patient. These are usually put together into a Task.
 */
public abstract class Step extends AxonObject implements Serializable {
    /**
     * Wraps a Cortex object instance; every getter here reads one named property from it.
     */
    public Step(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public String getName() {
        return instance.stringValueWithPropertyName("c_name");
    }

    public Number getOrder() {
        return instance.numberValueWithPropertyName("c_order");
    }

    /**
     * This references a step that is the parent of this step.
     */
    public Reference getParentStep() {
        return instance.referenceValueWithPropertyName("c_parent_step");
    }

    /**
     * This references a task.
     */
    public Reference getTask() {
        return instance.referenceValueWithPropertyName("c_task");
    }

    /**
     * The descriptive string for the step.
     */
    public String getDescription() {
        return instance.stringValueWithPropertyName("c_description");
    }

    /**
     * This is the question for the step.
     *
     * @return the question associated with this step.
     */
    public String getQuestion() {
        // form items keep their question in c_text
        if (isFormItem()) {
            return instance.stringValueWithPropertyName("c_text");
        }

        return instance.stringValueWithPropertyName("c_question");
    }

    public String getText() {
        return instance.stringValueWithPropertyName("c_text");
    }

    /**
     * The type of response this step produces.
     */
    public abstract String getResponseType();

    public String getMappedToProperty() {
        return instance.stringValueWithPropertyName("c_account_map");
    }

    public StepType getType() {
        // Null or unrecognised c_type strings give StepType.Unknown rather than an error.
        return StepType.getStepTypeFromString(getTypeAsString());
    }

    public String getTypeAsString() {
        return instance.stringValueWithPropertyName("c_type");
    }

    /**
     * Determines if the step represents a form item for a form step.
     * @return true if this is a form item.
     */
    public boolean isFormItem(){
        // A step counts as a form item whenever it has a parent step reference; no parent means a
        // top-level step.
        return null != getParentStep();
    }

    public boolean isHidden() {
        return instance.booleanValueWithPropertyName("c_hidden");
    }

    public String getDocumentTitle() {
        return instance.stringValueWithPropertyName("c_document_title");
    }

    public boolean isOptional() {
        return instance.booleanValueWithPropertyName("c_optional");
    }

    public boolean isDisabled() {
        return instance.booleanValueWithPropertyName("c_disabled");
    }

    public boolean isEqualToStep(Step step) {
        // The argument must be non-null, since its id is read directly.
        return (step.getId() == instance.getId());
    }

    public int hash() {
        // Delegates to the wrapped instance, so steps wrapping the same instance hash alike.
        return instance.hashCode();
    }
}
