/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.answerformat;

import java.util.Date;

/** A birth date answer for someone between minAge and maxAge years old (0 = no limit). */
public class BirthDateAnswerFormat extends AnswerFormat {
    private final Date defaultDate;
    private final int minAge;
    private final int maxAge;

    public BirthDateAnswerFormat(Date defaultDate, int minAge, int maxAge) {
        this.defaultDate = defaultDate;
        this.minAge = minAge;
        this.maxAge = maxAge;
    }
}
