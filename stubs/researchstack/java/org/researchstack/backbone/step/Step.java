/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.step;

import java.io.Serializable;

/**
 * One screen of a task. The layout class shows it; the colours are set by the TaskActivity from
 * its theme before the step is shown.
 */
public abstract class Step implements Serializable {
    private final String identifier;
    private String title;
    private String text;
    private String question;
    private boolean optional = true;
    private boolean hidden;
    private boolean completionStep;
    private Class<?> stepLayoutClass;

    private int primaryColor = 0xFF3F51B5;
    private int colorSecondary = 0xFF00897B;
    private int principalTextColor = 0xDE000000;
    private int secondaryTextColor = 0x8A000000;
    private int actionFailedColor = 0xFFD32F2F;

    public Step(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** Marks the step that ends the task when it is saved. */
    public void isCompletionStep(boolean completionStep) {
        this.completionStep = completionStep;
    }

    public boolean isCompletionStep() {
        return completionStep;
    }

    /** The StepLayout class (a View with a (Context) constructor) that shows this step. */
    public Class<?> getStepLayoutClass() {
        return stepLayoutClass;
    }

    public void setStepLayoutClass(Class<?> stepLayoutClass) {
        this.stepLayoutClass = stepLayoutClass;
    }

    /** Id of the screen destination of this step; 0 when it has none of its own. */
    public int getDestinationId() {
        return 0;
    }

    /** String resource of the screen title, 0 for none. */
    public int getStepTitle() {
        return 0;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public int getColorSecondary() {
        return colorSecondary;
    }

    public void setColorSecondary(int colorSecondary) {
        this.colorSecondary = colorSecondary;
    }

    public int getPrincipalTextColor() {
        return principalTextColor;
    }

    public void setPrincipalTextColor(int principalTextColor) {
        this.principalTextColor = principalTextColor;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public void setSecondaryTextColor(int secondaryTextColor) {
        this.secondaryTextColor = secondaryTextColor;
    }

    public int getActionFailedColor() {
        return actionFailedColor;
    }

    public void setActionFailedColor(int actionFailedColor) {
        this.actionFailedColor = actionFailedColor;
    }
}
