/*
 * Consent task that reads HTML review content from the wrapped instance and keeps a review
 * identifier that is only set in memory.
 */
package com.lorvirix.axon.model.task;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class ConsentTask extends Task {

    /**
     * Never read from the instance; it stays null until setConsentReviewIdentifier assigns it.
     */
    public String consentReviewIdentifier;

    public ConsentTask(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }

    public String getConsentReviewIdentifier() {
        return consentReviewIdentifier;
    }

    public String getHtmlReviewContent() {
        return instance.stringValueWithPropertyName("c_html_review_content");
    }

    /**
     * True only for non-null, non-empty content; the property is looked up twice.
     */
    public boolean hasHtmlReviewContent() {
        return getHtmlReviewContent() != null && !getHtmlReviewContent().isEmpty();
    }

    public void setConsentReviewIdentifier(String consentReviewIdentifier) {
        this.consentReviewIdentifier = consentReviewIdentifier;
    }
}
