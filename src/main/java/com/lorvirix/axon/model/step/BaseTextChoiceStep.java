/*
 * Base for question steps whose answer is picked from text choices stored in the c_text_choices
 * document property. getTextChoices builds the list once: it sorts the entries by their c_order
 * number, turns each one into an MDChoice and keeps the result in the public choices field for
 * later calls. Subclasses inherit this cached list and supply their own response type.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.cortex.model.contextobjects.BooleanPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.NumberPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A base class that represents a step that can have a list of text choices.
 *
 */
public abstract class BaseTextChoiceStep extends QuestionStep {

    public List<MDChoice<String>> choices;

    public BaseTextChoiceStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public List<MDChoice<String>> getTextChoices() {
        // The list is built only once. When the property is missing or empty, choices stays null
        // and null is returned, so the next call reads the property again.
        if (choices == null) {
            List<DocumentPropertyInstance> documentPropertyInstanceList =
                    (List<DocumentPropertyInstance>) instance.valueForPropertyWithName(
                            "c_text_choices");
            if (documentPropertyInstanceList != null && documentPropertyInstanceList.size() > 0) {
                choices = new LinkedList<>();

                List<Map<String, PropertyInstance>> instanceList = new LinkedList<>();
                for (DocumentPropertyInstance property : documentPropertyInstanceList) {
                    instanceList.add(property.getValue());
                }


                // If an entry lacks c_order, the comparator throws NullPointerException. That
                // exception is caught and ignored, so the sort is given up and the choices are
                // still built.
                try {
                    Collections.sort(instanceList,
                            new Comparator<Map<String, PropertyInstance>>() {
                                @Override
                                public int compare(Map<String, PropertyInstance> m1, Map<String, PropertyInstance> m2) {
                                    NumberPropertyInstance no1 = (NumberPropertyInstance) m1.get("c_order");
                                    NumberPropertyInstance no2 = (NumberPropertyInstance) m2.get("c_order");
                                    // Subtracting the ints gives ascending order. Orders 3 and 1
                                    // return 2, so the entry with order 1 comes first. intValue
                                    // truncates fractions, so orders 1.2 and 1.8 compare as equal.
                                    return (no1.getValue().intValue()) - (no2.getValue().intValue());
                                }
                            });
                } catch (NullPointerException ignored) {

                }

                for (Map<String, PropertyInstance> map : instanceList) {

                    // c_text and c_value must be present in every entry. The description and the
                    // exclusive flag are optional and default to null and false.
                    String text = ((StringPropertyInstance) map.get("c_text")).getValue();
                    String value = ((StringPropertyInstance) map.get("c_value")).getValue();

                    String desc = null;
                    if (map.get("c_description") != null) {
                        desc = ((StringPropertyInstance) map.get("c_description")).getValue();
                    }

                    boolean exclusive = false;
                    if (map.get("c_exclusive") != null) {
                        exclusive = ((BooleanPropertyInstance) map.get("c_exclusive")).getValue();
                    }

                    MDChoice<String> choice = new MDChoice<String>(text, value, desc, exclusive);
                    choices.add(choice);
                }
            }
        }
        return choices;
    }

}
