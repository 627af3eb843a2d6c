/*
 * Every constructor chains to the three-argument one, so text, value and detail text are set
 * first, and exclusive, facet and order stay false, null and 0 unless a four-argument form sets
 * them. The fields are public and can change, but only text, value and detail text have setters.
 */
package com.lorvirix.axon.model;

import com.lorvirix.cortex.model.contextobjects.Facet;

import java.io.Serializable;

/**
 * One choice of a choice step: the text shown, the value answered and optional detail text, an
 * exclusive flag (selecting it clears the others), an image facet and an order.
 */
public class MDChoice<T> implements Serializable {

    public String text;
    public T value;
    public String detailText;
    public boolean exclusive;
    public Facet facet;
    /**
     * Stays 0 unless the facet constructor sets it, so choices built any other way all share order
     * 0.
     */
    public int order;

    public String getDetailText() {
        return detailText;
    }

    public String getText() {
        return text;
    }

    public T getValue() {
        return value;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public Facet getFacet() {
        return facet;
    }

    public int getOrder() {
        return order;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public MDChoice(String text, T value) {
        this(text, value, null);
    }

    public MDChoice(String text, T value, String detailText) {
        this.text = text;
        this.value = value;
        this.detailText = detailText;
    }

    public MDChoice(String text, T value, String detailText, boolean exclusive) {
        this(text, value, detailText);
        // Set after the chained call, which leaves exclusive false.
        this.exclusive = exclusive;
    }

    public MDChoice(String text, T value, Facet facet, int order) {
        // Image choices get no detail text, and exclusive stays false.
        this(text, value, (String) null);
        this.facet = facet;
        this.order = order;
    }
}
