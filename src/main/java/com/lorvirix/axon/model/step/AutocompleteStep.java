/*
 * Wraps an ObjectInstance as an autocomplete step. Its settings are read from named properties on
 * every call, except the completion list, which is parsed once and cached. The response type is
 * always plain text.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.ArrayList;

/**
 * An Autocomplete step
 */
public class AutocompleteStep extends Step {
    /**
     * Raw-typed cache filled by getCompletionTextList; because it is public, a list assigned here
     * is returned as is.
     */
    public ArrayList completionTextList;


    public AutocompleteStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public ArrayList<String> getCompletionTextList() {
        // The list is parsed only on the first call, so later changes to the instance are not
        // seen. Example: "red, green ,blue" becomes [red, green, blue].
        if (completionTextList == null) {
            String listString = instance.stringValueWithPropertyName("c_completion_text_list");
            String[] textList = listString.split(",");
            ArrayList<String> trimmed = new ArrayList<>();
            for (String text : textList) {
                trimmed.add(text.trim());
            }
            completionTextList = trimmed;
        }

        return completionTextList;
    }

    public String getCustomStringField() {
        return instance.stringValueWithPropertyName("c_cf_string_field");
    }

    public boolean getMatchAnywhere() {
        return instance.booleanValueWithPropertyName("c_match_anywhere");
    }

    public boolean getRestrictValue() {
        return instance.booleanValueWithPropertyName("c_completion_text_list_restrict");
    }

    /**
     * Get the expected response type.
     */
    @Override
    public String getResponseType() {
        return "c_text";
    }
}
