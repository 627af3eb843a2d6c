/*
 * An image choice question step built from the c_image_choices document property. getFiles
 * collects the content facet of every choice image on each call and skips entries without one.
 * getImageChoices turns each entry into an MDChoice holding its text, value, image facet and
 * order. It caches that list in the public choices field and sorts it by order before returning
 * it.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.FilePropertyInstance;
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.NumberPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A {@link QuestionStep} that represents an image choice question.
 *
 */
public class ImageChoiceStep extends QuestionStep {
    public List<MDChoice<String>> choices;


    public ImageChoiceStep(@NonNull ObjectInstance instance) {
        super(instance);
    }


    @NonNull
    public List<Facet> getFiles() {
        List<Facet> result = new ArrayList<>();
        List<DocumentPropertyInstance> choicesProperties =
                (List<DocumentPropertyInstance>) instance.valueForPropertyWithName(
                        "c_image_choices");
        // The property list is iterated without a null check, so a step lacking c_image_choices
        // throws NullPointerException.
        for (DocumentPropertyInstance property : choicesProperties) {
            Map<String, PropertyInstance> map = property.getValue();
            PropertyInstance propertyInstance = map.get("c_image");
            if (propertyInstance != null) {
                FilePropertyValue filePropertyValue = (FilePropertyValue) propertyInstance.getValue();
                if (filePropertyValue != null) {
                    Facet facet = filePropertyValue.getFacet("content");
                    if (facet != null) {
                        result.add(facet);
                    }
                }
            }
        }
        return result;
    }

    public List<MDChoice<String>> getImageChoices() {
        // Unlike BaseTextChoiceStep, the list is created before the property is read. An empty
        // property therefore leaves a cached empty list rather than null.
        if (choices == null) {
            choices = new LinkedList<>();

            List<DocumentPropertyInstance> choicesProperties =
                    (List<DocumentPropertyInstance>) instance.valueForPropertyWithName(
                            "c_image_choices");
            if (choicesProperties.size() > 0) {

                List<Map<String, PropertyInstance>> instanceList = new LinkedList<>();
                for (DocumentPropertyInstance property : choicesProperties) {
                    instanceList.add(property.getValue());
                }


                for (Map<String, PropertyInstance> map : instanceList) {
                    // Every entry must carry c_order, c_text, c_value and c_image, or a
                    // NullPointerException is thrown here. getFiles, by contrast, skips entries
                    // without an image.
                    int order = ((NumberPropertyInstance) map.get("c_order")).getValue().intValue();
                    String text = ((StringPropertyInstance) map.get("c_text")).getValue();
                    String value = ((StringPropertyInstance) map.get("c_value")).getValue();
                    Facet facet = ((FilePropertyInstance) map.get("c_image")).getValue()
                            .getFacet("content");

                    MDChoice<String> choice = new MDChoice<String>(text,
                            value,
                            facet,
                            order
                    );
                    choices.add(choice);
                }
            }
        }

        // order according to the 'order' field
        Collections.sort(choices, new Comparator<MDChoice<String>>() {
            @Override
            public int compare(final MDChoice<String> a, final MDChoice<String> b) {
                // The sort runs on every call, including calls that reuse the cache, and it sorts
                // the cached list in place. Example: orders 2, 0, 1 become 0, 1, 2, and entries
                // with equal orders keep their relative order because Collections.sort is stable.
                return a.getOrder() - b.getOrder();
            }
        });

        return choices;
    }

    /**
     * Get the expected response type.
     */
    @Override
    public String getResponseType() {
        return "c_image_choice";
    }
}
