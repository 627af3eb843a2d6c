/*
 * Turns the c_google_fit_permissions property of the ObjectInstance into MDPermission objects.
 * getQuantityTypes returns the raw property list. getPermissions reads six fields from each entry
 * and builds one permission per entry in list order, rebuilding the list on every call. The
 * response type is empty.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.GoogleFit.MDPermission;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An {@link com.lorvirix.axon.model.step.Step} representing a Google Fit Permissions step.
 *
 */
public class GoogleFitPermissionsStep extends QuestionStep {
    public GoogleFitPermissionsStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public ArrayList<MDPermission> getPermissions() {

        ArrayList<MDPermission> converted = new ArrayList<>();
        // The property list is iterated without a null check, so a step lacking
        // c_google_fit_permissions throws NullPointerException here.
        for (PropertyInstance property : getQuantityTypes()) {

            MDPermission permission;

            // Each entry's value is cast to a map of field names to PropertyInstance. All six
            // fields must be present, or the cast chain below throws NullPointerException.
            Map<String, Object> permissionDictionary = (Map<String, Object>) property.getValue();
            String responseTypeIdentifier =
                    (String) ((PropertyInstance) permissionDictionary.get("_id")).getValue();
            String typeString = (String) ((PropertyInstance) permissionDictionary.get("c_type")).getValue();
            String subTypeString = (String) ((PropertyInstance) permissionDictionary.get("c_sub_type")).getValue();
            Number readWriteTypeNumber = (Number) ((PropertyInstance) permissionDictionary.get("c_read_write_type")).getValue();
            Number orderNumber = (Number) ((PropertyInstance) permissionDictionary.get("c_order")).getValue();
            // A null c_include_historical value throws NullPointerException when it is unboxed by
            // booleanValue below.
            Boolean includeHistorical = (Boolean) ((PropertyInstance) permissionDictionary.get("c_include_historical")).getValue();

            permission = new MDPermission(
                    responseTypeIdentifier,
                    typeString,
                    subTypeString,
                    readWriteTypeNumber,
                    orderNumber,
                    includeHistorical.booleanValue()
            );

            converted.add(permission);
        }
        return converted;
    }

    public List<PropertyInstance> getQuantityTypes() {
        // Unchecked cast: getPermissions expects each entry's getValue to be a field map.
        List<PropertyInstance> choicesProperties =
                (List<PropertyInstance>) instance.valueForPropertyWithName("c_google_fit_permissions"
                );
        return choicesProperties;
    }

    /**
     * Get the expected response type.
     */
    @Override
    public String getResponseType() {
        return "";
    }
}
