/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.step;

import java.util.ArrayList;
import java.util.List;

/** Several questions on one screen; its result holds one child result per question. */
public class FormStep extends QuestionStep {
    private List<QuestionStep> formSteps = new ArrayList<>();

    public FormStep(String identifier, String title, String text) {
        super(identifier, title);
        setText(text);
    }

    public List<QuestionStep> getFormSteps() {
        return formSteps;
    }

    public void setFormSteps(List<QuestionStep> formSteps) {
        this.formSteps = formSteps;
    }
}
