/*
 * A consent review step whose HTML review content is not read from the ObjectInstance but set from
 * outside and held in a public field. Its title and reason map to the base step's name and
 * description, and its response type is empty.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * A {@link com.lorvirix.axon.model.step.Step} representing a single document section
 * displaying all textual content of all {@link com.lorvirix.axon.model.step.ConsentSectionStep} items.
 *
 */
public class ConsentReviewStep extends Step {

    public String htmlReviewContent;

    public ConsentReviewStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public String getHtmlReviewContent() {
        return htmlReviewContent;
    }

    public String getReason() {
        return getDescription();
    }

    public String getTitle() {
        return getName();
    }

    @Override
    public String getResponseType() {
        return "";
    }

    /**
     * A null string and an empty string both count as having no content.
     */
    public boolean hasHtmlReviewContent() {
        return htmlReviewContent != null && !htmlReviewContent.isEmpty();
    }

    public void setHtmlReviewContent(String htmlReviewContent) {
        this.htmlReviewContent = htmlReviewContent;
    }
}
