package com.lorvirix.axon.model.branch;

import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * represent a branch condition
 */

public class BranchCondition implements Serializable {

   /**
    * Java serialization of this class succeeds only if the selector, destination and list contents
    * are themselves serializable.
    */
   public Reference selector;
   public Reference destination;
   public List<StringPropertyInstance> operators;
   public List<StringPropertyInstance> values;
   /**
    * Branch sorts its conditions by this value in ascending order.
    */
   public int order;

    /**
     * constructor
     *
     * @param selector a selector
     * @param destination a destination of results
     * @param operators a list of operators to use on values
     * @param values a list of values to check
     * @param order an order identifier
     */

   public BranchCondition(Reference selector, Reference destination, List<StringPropertyInstance> operators, List<StringPropertyInstance> values, int order) {
       this.selector = selector;
       this.destination = destination;
       this.operators = operators;
       this.values = values;
       this.order = order;
   }

    /**
     * get ta destination for this condition
     *
     * @return a destination
     */

    public Reference getDestination() {
       return destination;
   }

    /**
     * get an array of operators
     *
     * @return a list of string operators
     */

    public List<String> getOperators() {
       // Builds a fresh list of plain strings on each call; edits to it do not reach this
       // condition.
       List<String> strings = new ArrayList<>(operators.size());
       for (StringPropertyInstance s : operators) {
           strings.add(s.getValue());
       }
       return strings;
   }

    /**
     * get the order
     *
     * @return an integer representing the order
     */

    public int getOrder() {
       return order;
   }

    /**
     * ge ta reference for the selector
     *
     * @return a reference
     */

    public Reference getSelector() {
       return selector;
   }

    /**
     * get a list of string values
     *
     * @return a list of string values
     */

    public List<String> getValues() {
       // Like getOperators, unwraps each entry into a new list; a null values list throws
       // NullPointerException.
       List<String> strings = new ArrayList<>(values.size());
       for (StringPropertyInstance s : values) {
           strings.add(s.getValue());
       }
       return strings;
   }



}
