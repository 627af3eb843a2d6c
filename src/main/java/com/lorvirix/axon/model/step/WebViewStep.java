/*
 * Web view step that shows HTML content with attached asset files. Each call to getFiles walks the
 * c_assets documents and collects the "content" facet of every file found. The response type comes
 * from the stored c_result_type property, not from a constant.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;

import java.util.ArrayList;
import java.util.List;

public class WebViewStep extends QuestionStep {
    public WebViewStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    @NonNull
    public List<Facet> getFiles() {
        // A new list is built on every call; when c_assets is absent the method returns it empty,
        // never null.
        List<Facet> files = new ArrayList<>();
        List<DocumentPropertyInstance> assets = (List<DocumentPropertyInstance>) instance.valueForPropertyWithName("c_assets");
        if (assets == null) {
            return files;
        }
        for (DocumentPropertyInstance asset : assets) {
            PropertyInstance file = asset.getValue().get("c_file");
            // An asset is skipped when it has no c_file property, when that file has no value, or
            // when the file has no "content" facet.
            if (file != null) {
                FilePropertyValue fileProperty = (FilePropertyValue) file.getValue();
                if (fileProperty != null) {
                    Facet content = fileProperty.getFacet("content");
                    if (content != null) {
                        files.add(content);
                    }
                }

            }
        }
        return files;
    }

    public String getHtmlContent() {
        return instance.stringValueWithPropertyName("c_html_content");
    }

    @Override
    public String getResponseType() {
        // Unlike the other steps, the response type is read from the data, so it is null if
        // c_result_type is not set.
        return instance.stringValueWithPropertyName("c_result_type");
    }
}
