/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.step;

import org.researchstack.backbone.R;
import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.ui.step.body.TextQuestionBody;
import org.researchstack.backbone.ui.step.layout.SurveyStepLayout;

/** A step that asks one question, answered through a StepBody shown by the survey layout. */
public class QuestionStep extends Step {
    private AnswerFormat answerFormat;
    private String placeholder;
    private String hiddenDefaultValue;

    public QuestionStep(String identifier) {
        super(identifier);
    }

    public QuestionStep(String identifier, String title) {
        super(identifier);
        setTitle(title);
    }

    public QuestionStep(String identifier, String title, AnswerFormat answerFormat) {
        this(identifier, title);
        this.answerFormat = answerFormat;
    }

    public AnswerFormat getAnswerFormat() {
        return answerFormat;
    }

    public void setAnswerFormat(AnswerFormat answerFormat) {
        this.answerFormat = answerFormat;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    /** The answer a hidden step records without being shown. */
    public String getHiddenDefaultValue() {
        return hiddenDefaultValue;
    }

    public void setHiddenDefaultValue(String hiddenDefaultValue) {
        this.hiddenDefaultValue = hiddenDefaultValue;
    }

    /** The StepBody class (constructor (Step, StepResult)); by default a text entry. */
    public Class<?> getStepBodyClass() {
        return TextQuestionBody.class;
    }

    @Override
    public Class<?> getStepLayoutClass() {
        Class<?> layoutClass = super.getStepLayoutClass();
        return layoutClass != null ? layoutClass : SurveyStepLayout.class;
    }

    @Override
    public int getDestinationId() {
        return R.id.rsb_survey_fragment;
    }
}
