package com.lorvirix.axon.model.group;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.ArrayList;
import java.util.List;

/**
 * represent a Group
 */

public class Group extends AxonObject {

    public List<Reference> flows;

    /**
     * constructor
     *
     * @param instance instance to create the group with
     */

    public Group(@NonNull ObjectInstance instance) {

        super(instance);

    }

    /**
     * get a list of accounts in this consent group
     *
     * @return an array of account object ids
     */

    public List<ObjectId> getAccounts() {
        // Unchecked cast; element types are only checked where the caller uses them.
        return (List<ObjectId>) instance.valueForPropertyWithName("c_accounts");
    }

    /**
     * get a group description
     *
     * @return a group description
     */

    public String getGroupDescription() {
        return instance.stringValueWithPropertyName("c_description");
    }

    /**
     * name
     *
     * @return get a name
     */

    public String getName() {
        return instance.stringValueWithPropertyName("c_name");
    }

    /**
     * get a study reference
     *
     * @return the object of the study this consent is for
     */

    public Reference getStudy() {
        return instance.referenceValueWithPropertyName("c_study");
    }

    /**
     * get a list of references to tasks that should b displayed for this consent group
     *
     * @return an array of references
     */

    public List<Reference> getTaskAssignments() {

        // Built once on the first call and cached in flows; later changes to c_group_tasks are not
        // seen unless flows is reset to null.
        if (flows == null) {
            flows = new ArrayList<>();
            List<PropertyInstance> references = (List<PropertyInstance>) this.instance.valueForPropertyWithName("c_group_tasks");
            // A null or empty c_group_tasks yields an empty list, never null.
            if (references != null && references.size() > 0) {
                for (PropertyInstance reference : references) {
                    flows.add((Reference) reference.getValue());
                }
            }
        }
        // Returns the cached list itself, so caller edits persist into later calls.
        return flows;
    }

}
