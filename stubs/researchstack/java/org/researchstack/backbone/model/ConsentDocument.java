/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The consent document: its sections, review HTML and signatures. */
public class ConsentDocument implements Serializable {
    private String title;
    private List<ConsentSection> sections = new ArrayList<>();
    private String htmlReviewContent;
    private final List<ConsentSignature> signatures = new ArrayList<>();

    public ConsentDocument() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ConsentSection> getSections() {
        return sections;
    }

    public void setSections(List<ConsentSection> sections) {
        this.sections = sections;
    }

    public void setHtmlReviewContent(String htmlReviewContent) {
        this.htmlReviewContent = htmlReviewContent;
    }

    public void addSignature(ConsentSignature signature) {
        signatures.add(signature);
    }

    public ConsentSignature getSignature(int index) {
        return signatures.get(index);
    }
}
