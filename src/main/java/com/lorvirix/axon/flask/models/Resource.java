package com.lorvirix.axon.flask.models;

import java.io.Serializable;

/**
 * A study resource or information page: title, and either a web link or content (plain text or
 * HTML), with an optional downloaded icon file.
 */
public class Resource implements Serializable {

    private final String id;
    private final String title;
    private String content;
    private String webLink;
    private String iconName;
    private boolean isHtml;

    public Resource(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getWebLink() {
        return webLink;
    }

    public void setWebLink(String webLink) {
        this.webLink = webLink;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public boolean isHtml() {
        return isHtml;
    }

    public void setIsHTML(boolean isHtml) {
        this.isHtml = isHtml;
    }
}
