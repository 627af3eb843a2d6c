/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.answerformat;

import java.io.Serializable;

/** Kind of answer a QuestionStep asks for; picks the default question body. */
public abstract class AnswerFormat implements Serializable {
}
