/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.step;

import org.researchstack.backbone.ui.step.layout.ConsentDocumentStepLayout;

/** Shows the consent document for agreement; its answer is a Boolean. */
public class ConsentDocumentStep extends Step {
    private String consentHTML;
    private String confirmMessage;

    public ConsentDocumentStep(String identifier) {
        super(identifier);
        setOptional(false);
        setStepLayoutClass(ConsentDocumentStepLayout.class);
    }

    public String getConsentHTML() {
        return consentHTML;
    }

    public void setConsentHTML(String consentHTML) {
        this.consentHTML = consentHTML;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public void setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
    }
}
