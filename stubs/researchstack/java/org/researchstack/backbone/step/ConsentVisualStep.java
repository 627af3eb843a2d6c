/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.step;

import org.researchstack.backbone.model.ConsentSection;
import org.researchstack.backbone.ui.step.layout.ConsentVisualStepLayout;

/** Shows one section of the consent document. */
public class ConsentVisualStep extends Step {
    private ConsentSection section;

    public ConsentVisualStep(String identifier) {
        super(identifier);
        setStepLayoutClass(ConsentVisualStepLayout.class);
    }

    public ConsentSection getSection() {
        return section;
    }

    public void setSection(ConsentSection section) {
        this.section = section;
    }
}
