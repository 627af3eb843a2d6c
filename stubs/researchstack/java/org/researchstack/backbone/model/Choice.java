/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.model;

import java.io.Serializable;

/** One option of a choice question: the text shown and the value recorded. */
public class Choice<T> implements Serializable {
    private final String text;
    private final T value;
    private final String detailText;

    public Choice(String text, T value) {
        this(text, value, null);
    }

    public Choice(String text, T value, String detailText) {
        this.text = text;
        this.value = value;
        this.detailText = detailText;
    }

    public String getText() {
        return text;
    }

    public T getValue() {
        return value;
    }
}
