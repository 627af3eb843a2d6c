/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.step;

import org.researchstack.backbone.ui.step.layout.ConsentSignatureStepLayout;

/** Asks the participant to sign with a finger. */
public class ConsentSignatureStep extends Step {
    private String signatureDateFormat;

    public ConsentSignatureStep(String identifier) {
        super(identifier);
        setOptional(false);
        setStepLayoutClass(ConsentSignatureStepLayout.class);
    }

    public String getSignatureDateFormat() {
        return signatureDateFormat;
    }

    public void setSignatureDateFormat(String signatureDateFormat) {
        this.signatureDateFormat = signatureDateFormat;
    }
}
