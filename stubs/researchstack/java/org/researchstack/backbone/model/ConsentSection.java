/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.model;

import java.io.Serializable;
import java.net.URL;

/** One section of a consent document, shown by a ConsentVisualStep. */
public class ConsentSection implements Serializable {
    public enum Type {
        Overview, DataGathering, Privacy, DataUse, TimeCommitment, StudySurvey, StudyTasks, Withdrawing, Custom
    }

    private final Type type;
    private String title;
    private String formalTitle;
    private String summary;
    private String customLearnMoreButtonTitle;
    private String customImageName;
    private URL contentUrl;
    private String content;
    private String htmlContent;

    public ConsentSection(Type type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFormalTitle(String formalTitle) {
        this.formalTitle = formalTitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getCustomLearnMoreButtonTitle() {
        return customLearnMoreButtonTitle;
    }

    public void setCustomLearnMoreButtonTitle(String customLearnMoreButtonTitle) {
        this.customLearnMoreButtonTitle = customLearnMoreButtonTitle;
    }

    public String getCustomImageName() {
        return customImageName;
    }

    public void setCustomImageName(String customImageName) {
        this.customImageName = customImageName;
    }

    public URL getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(URL contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }
}
