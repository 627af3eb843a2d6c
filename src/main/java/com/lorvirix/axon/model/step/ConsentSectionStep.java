/*
 * A consent document section backed by an ObjectInstance. The constructor resolves the
 * c_document_section string to a ConsentSectionType once and stores it, while the other getters
 * read properties on each call. The optional image is the content facet of the c_image file
 * property. It is resolved against the shared Axon instance's general output directory, either as
 * a path or as a decoded Bitmap.
 */
package com.lorvirix.axon.model.step;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A {@link com.lorvirix.axon.model.step.Step} representing a consent document section.
 *
 */
public class ConsentSectionStep extends Step {

    public ConsentSectionType sectionType;

    public ConsentSectionStep(@NonNull ObjectInstance instance) {
        super(instance);
        // Unknown, null or empty section names become ConsentSectionTypeNotSpecified, so
        // sectionType is set to a non-null constant here.
        this.sectionType = ConsentSectionType.getSectionTypeFromString(instance.stringValueWithPropertyName("c_document_section"));
    }

    public String getContent() {
        return getDescription();
    }

    public URL getContentURL() {
        String urlString = instance.stringValueWithPropertyName("c_content_url");

        if (urlString != null) {
            try {
                // A malformed URL is logged and null is returned, the same result as when the
                // property is absent.
                return new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Nullable
    public Bitmap getCustomImage() {

        if (getFile() != null) {
            try {
                // The shared Axon instance must be an MDAxonInternal, or this cast throws
                // ClassCastException. A missing image file is logged, and the method returns null.
                String outputDirectory = ((MDAxonInternal) Axon.sharedInstance()).getGeneralOutputDirectory();

                return AxonUtils.getBitmapFromFile(outputDirectory, getFile().getFilename());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Nullable
    public String getCustomImagePath() {

        if (getFile() != null) {

            String outputDirectory = ((MDAxonInternal) Axon.sharedInstance()).getGeneralOutputDirectory();

            // Example: directory /data/out and filename img.png give /data/out/img.png. The path
            // is built without checking that the file exists.
            return outputDirectory + "/" + getFile().getFilename();
        }

        return null;
    }

    public String getCustomLearnMoreButtonText() {
        return instance.stringValueWithPropertyName("c_learn_more_button");
    }

    @Nullable
    public Facet getFile() {
        FilePropertyValue filePropertyValue = instance.fileValueWithPropertyName("c_image");
        if (filePropertyValue != null) {
            return filePropertyValue.getFacet("content");
        } else {
            return null;
        }
    }

    @Nullable
    public String getFormalTitle() {
        return instance.stringValueWithPropertyName("c_formal_title");
    }

    @Nullable
    public String getHtmlContent() {
        return instance.stringValueWithPropertyName("c_html_content");
    }

    @Override
    public String getResponseType() {
        return "";
    }

    public ConsentSectionType getSectionType() {
        return sectionType;
    }

    public String getSummary() {
        return getText();
    }

    public String getTitle() {
        // The document title is preferred, and the name is used only when the title is null, not
        // when it is empty.
        return getDocumentTitle() != null ? getDocumentTitle() : getName();
    }

    public boolean hasCustomImage() {
        return getFile() != null;
    }

    public boolean shouldOmitFromDocument() {
        return instance.booleanValueWithPropertyName("c_omit_from_doc");
    }
}
