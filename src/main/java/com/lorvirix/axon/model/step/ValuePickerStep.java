/*
 * Value picker question step whose options are stored as a list of documents under c_text_choices.
 * getTextChoices turns them once into MDChoice objects sorted by their c_order value and caches
 * the result in the choices field. Later calls return that same list. Responses are reported as
 * "c_value_picker".
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.MDChoice;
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

public class ValuePickerStep extends QuestionStep {
    /**
     * Holds the parsed choices once getTextChoices has built them. Its value is null until then,
     * and stays null while no choices are stored.
     */
    public List<MDChoice<String>> choices;

    public ValuePickerStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Parses only on the first call that finds choices. If c_text_choices is absent or empty,
     * nothing is cached and null is returned, so each later call checks the instance again. The
     * list that is returned is the cached one, so changes made to it show up on later calls.
     */
    public List<MDChoice<String>> getTextChoices() {
        if (choices == null) {
            List<DocumentPropertyInstance> textChoiceInstances = (List<DocumentPropertyInstance>) instance.valueForPropertyWithName("c_text_choices");
            if (textChoiceInstances != null && textChoiceInstances.size() > 0) {
                choices = new LinkedList<>();
                List<Map<String, PropertyInstance>> textChoices = new LinkedList<>();
                for (DocumentPropertyInstance textChoiceInstance : textChoiceInstances) {
                    textChoices.add(textChoiceInstance.getValue());
                }
                // Sorts ascending by the integer value of c_order. For example, orders 3, 1, 2
                // come out in the order 1, 2, 3. A choice with no c_order throws a
                // NullPointerException here.
                Collections.sort(textChoices, new Comparator<Map<String, PropertyInstance>>() {
                    @Override
                    public int compare(Map<String, PropertyInstance> lhs, Map<String, PropertyInstance> rhs) {
                        return ((NumberPropertyInstance) lhs.get("c_order")).getValue().intValue() - ((NumberPropertyInstance) rhs.get("c_order")).getValue().intValue();
                    }
                });
                for (Map<String, PropertyInstance> textChoice : textChoices) {
                    // Every choice must carry string c_text and c_value properties; a missing one
                    // throws a NullPointerException. The c_description detail text is optional.
                    String text = ((StringPropertyInstance) textChoice.get("c_text")).getValue();
                    String value = ((StringPropertyInstance) textChoice.get("c_value")).getValue();
                    // A missing c_description gives a null detail text rather than an error.
                    String detailText = textChoice.get("c_description") == null ? null : ((StringPropertyInstance) textChoice.get("c_description")).getValue();
                    MDChoice mdChoice = new MDChoice(text, value, detailText);
                    choices.add(mdChoice);
                }
            }
        }
        return choices;
    }

    @Override
    public String getResponseType() {
        return "c_value_picker";
    }
}
