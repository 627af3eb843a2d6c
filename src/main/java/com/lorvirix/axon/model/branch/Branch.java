/*
 * Wraps a branch object instance. The constructor reads the "c_conditions" list once and turns
 * each entry into a BranchCondition, kept sorted by ascending order. The other getters read their
 * property from the wrapped instance on every call.
 */
package com.lorvirix.axon.model.branch;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * represent a Branch
 */

public class Branch extends AxonObject {

    public List<BranchCondition> branchConditions;

    /**
     * constructor
     *
     * @param instance a branch instance
     */

    public Branch(@NonNull ObjectInstance instance) {

        super(instance);

        branchConditions = new ArrayList<>();

        // The cast is unchecked, and "c_conditions" must be present, because a null list makes the
        // loop throw. Each entry must be a map holding all five keys, or the matching
        // get(...).getValue() throws NullPointerException.
        List<PropertyInstance> conditions = (List<PropertyInstance>) instance.valueForPropertyWithName("c_conditions");

        this.branchConditions.clear();

        for (PropertyInstance object : conditions) {

            Map<String, PropertyInstance> map = (Map<String, PropertyInstance>) object.getValue();
            Reference selector = (Reference) map.get("c_selector").getValue();
            Reference destination = (Reference) map.get("c_destination").getValue();

            List<StringPropertyInstance> operators = (List<StringPropertyInstance>) map.get("c_operators").getValue();
            List<StringPropertyInstance> values = (List<StringPropertyInstance>) map.get("c_values").getValue();


            Number n = (Number) map.get("c_order").getValue();
            // intValue truncates a fractional order, so 2.7 becomes 2.
            int order = n.intValue();

            this.branchConditions.add(new BranchCondition(selector, destination, operators, values, order));

            // Sorting after each add keeps the list ordered at every step. The end result is the
            // same as one sort after the loop, and Collections.sort is stable, so entries with
            // equal order keep their input order.
            Collections.sort(this.branchConditions, new Comparator<BranchCondition>() {
                public int compare(BranchCondition result1, BranchCondition result2) {

                    // Orders 3 and 1 give 2, which is positive, so the order-1 condition comes
                    // first.
                    return result1.getOrder() - result2.getOrder();

                }
            });


        }


    }

    /**
     * get an array branch conditions
     *
     * @return a list of branch conditions
     */

    public List<BranchCondition> getBranchConditions() {
        // This returns the field's own list, so changes a caller makes show up in this branch.
        return branchConditions;
    }

    /**
     * get the default destination
     *
     * @return a reference
     */

    public Reference getDefaultDestination() {
        return instance.referenceValueWithPropertyName("c_default_destination");
    }

    /**
     * get the name
     *
     * @return a name
     */

    public String getName() {
        return instance.stringValueWithPropertyName("c_name");
    }

    /**
     * get a reference to a task
     *
     * @return a reference to a task
     */

    public Reference getTask() {
        return instance.referenceValueWithPropertyName("c_task");
    }

    /**
     * get a trigger by reference
     *
     * @return a reference
     */

    public Reference getTrigger() {
        return instance.referenceValueWithPropertyName("c_trigger");
    }
}
