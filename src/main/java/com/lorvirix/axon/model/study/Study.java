/*
 * Wraps a Cortex object instance for a study and exposes its properties through typed getters,
 * each reading one named property from the inherited instance. Most getters read straight through
 * on every call. The status list and the task references are parsed once and kept in the two
 * public fields, so later changes to the underlying instance are not seen once a cached value
 * exists. Study.Status holds one validated value and description pair from the subject status
 * list.
 */
package com.lorvirix.axon.model.study;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.contextobjects.ReferencePropertyInstance;
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A {@code Study} is the central object in syncing with Cortex. It defines the tasks, supported locales,
 * and subject status list for a particular study.
 */
public class Study extends AxonObject {

    /**
     * Cache for getStatusList, filled only when at least one valid entry is parsed and null
     * otherwise. Assigning it directly makes getStatusList return it without parsing.
     */
    @VisibleForTesting public List<Status> statusList;
    /**
     * Cache for getTasks; it stays null until c_tasks yields at least one element.
     */
    @VisibleForTesting public List<Reference> tasks;

    public Study(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }

    public String getCode() { return instance.stringValueWithPropertyName("c_code"); }

    public String getDescription() { return instance.stringValueWithPropertyName("c_description"); }

    public Date getEndDate() {
        return instance.dateValueWithPropertyName("c_end_date");
    }

    public String getField() { return instance.stringValueWithPropertyName("c_field"); }

    public List<DocumentPropertyInstance> getInformationSections() {
        return (List<DocumentPropertyInstance>) instance.valueForPropertyWithName("c_information");
    }

    public Map<String, Map<String, String>> getLocalizedErrorMap() {
        return instance.mapOfMapValueForPropertyWithName("c_localized_faults");
    }

    public String getName() {
        return instance.stringValueWithPropertyName("c_name");
    }

    public List<DocumentPropertyInstance> getResourceSections() {
        return (List<DocumentPropertyInstance>) instance.valueForPropertyWithName("c_resources");
    }

    public Date getStartDate() {
        return instance.dateValueWithPropertyName("c_start_date");
    }

    /**
     * Synchronously parses the Status objects list from the Study instance and produces a list of Status objects.
     *
     * @return A list of Study.Status objects, or null if c_subject_status_list could not be retrieved or empty.
     */
    @Nullable
    public List<Status> getStatusList() {
        if (statusList != null) {
            return statusList;
        }

        List<Status> list = new ArrayList<>();
        List<DocumentPropertyInstance> pList = instance.arrayValueForPropertyWithName("c_subject_status_list");

        // A missing or empty c_subject_status_list returns null without touching the cache, so the
        // property is read again on the next call.
        if (pList == null || pList.isEmpty()) {
            return null;
        }

        for (DocumentPropertyInstance d : pList) {
            Map<String, PropertyInstance> values = d.getValue();
            // Each entry is a document whose fields are looked up by name, and both fields are
            // cast to string properties.
            StringPropertyInstance statusValueProperty = (StringPropertyInstance) values.get("c_status_value");
            StringPropertyInstance statusDescriptionProperty = (StringPropertyInstance) values.get("c_status_description");

            String statusValue, statusDescription;

            // An entry is kept only when both fields exist and both string values are non-null and
            // non-empty. For example, an entry with value "active" and an empty description is
            // skipped, and so is one lacking c_status_value.
            if (statusDescriptionProperty != null && statusValueProperty != null) {
                statusValue = statusValueProperty.getValue();
                statusDescription = statusDescriptionProperty.getValue();

                if (statusValue == null || statusValue.isEmpty() || statusDescription == null || statusDescription.isEmpty()) {
                    continue;
                }
            } else {
                continue;
            }

            list.add(new Status(statusValue, statusDescription));
        }

        // If every entry was skipped, the cache stays null, so null is returned and the list is
        // parsed again next time. Otherwise the cached copy keeps the entries in source order.
        if (!list.isEmpty()) {
            statusList = new ArrayList<>(list);

        }

        return statusList;
    }

    /**
     * Queries the supported locals string array property in the Study instance
     *
     * @return The list of supported locales, or null if the c_supported_locales field could not be
     * retrieved.
     */
    @Nullable
    public List<String> getSupportedLocales() {
        // Passes the instance's array lookup through unchanged, with no caching or filtering.
        return instance.<String>arrayValueForPropertyWithName("c_supported_locales");
    }

    public List<Reference> getTasks() {
        // Built once from c_tasks in source order. When the property is null or empty the field
        // stays null, so null is returned and the lookup repeats on each call.
        if (tasks == null) {
            List<ReferencePropertyInstance> pList = (List<ReferencePropertyInstance>) instance.valueForPropertyWithName("c_tasks");
            if (pList != null && pList.size() > 0) {
                tasks = new LinkedList<>();
                for (ReferencePropertyInstance p : pList) {
                    Reference referenceTask = p.getValue();
                    tasks.add(referenceTask);
                }
            }
        }
        return tasks;
    }

    public boolean requiresInvite() {
        return instance.booleanValueWithPropertyName("c_requires_invite");
    }

    public boolean televisitSupport(){
        return instance.booleanValueWithPropertyName("c_televisit_enabled");
    }

    /**
     * A subject status of the study (an entry of c_subject_status_list)
     */
    public static class Status {
        private final String value;
        private final String description;

        public Status(String value, String description) {
            this.value = value;
            this.description = description;
        }

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }
    }

}
