/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.model;

import java.io.Serializable;

/** Who signs a consent document and what the signature asks for. */
public class ConsentSignature implements Serializable {
    private final String identifier;
    private final String title;
    private final String dateFormat;
    private boolean requiresName;
    private boolean requiresBirthDate;
    private boolean requiresSignatureImage;

    public ConsentSignature(String identifier, String title, String dateFormat) {
        this.identifier = identifier;
        this.title = title;
        this.dateFormat = dateFormat;
    }

    public void setRequiresName(boolean requiresName) {
        this.requiresName = requiresName;
    }

    public boolean requiresName() {
        return requiresName;
    }

    public boolean requiresBirthDate() {
        return requiresBirthDate;
    }

    public void setRequiresSignatureImage(boolean requiresSignatureImage) {
        this.requiresSignatureImage = requiresSignatureImage;
    }

    public boolean requiresSignatureImage() {
        return requiresSignatureImage;
    }

    public String getSignatureDateFormatString() {
        return dateFormat;
    }
}
