/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.answerformat;

/** Free text answer. */
public class TextAnswerFormat extends AnswerFormat {
    public TextAnswerFormat() {
    }
}
