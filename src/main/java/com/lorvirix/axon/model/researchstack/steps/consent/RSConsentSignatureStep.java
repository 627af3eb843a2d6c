package com.lorvirix.axon.model.researchstack.steps.consent;

import org.researchstack.backbone.step.ConsentSignatureStep;

/**
 * The signature step made from a consent review step. The consent converter puts its own
 * signature step in the consent task and leaves these out.
 */
public class RSConsentSignatureStep extends ConsentSignatureStep {

    public RSConsentSignatureStep(String identifier) {
        super(identifier);
    }
}
