/*
 * A form step whose child steps are added from outside through addFormItem and kept in insertion
 * order. Its response type is empty.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * the main form step that contains the sections and items.
 */
public class FormStep extends QuestionStep {

    public List<Step> formItems = new ArrayList<>();

    public FormStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public void addFormItem(Step step) {
        formItems.add(step);
    }

    /**
     * Returns the live list, so any change the caller makes also changes this step.
     */
    public List<Step> getFormItems() {
        return formItems;
    }

    @Override
    public String getResponseType() {
        return "";
    }
}
