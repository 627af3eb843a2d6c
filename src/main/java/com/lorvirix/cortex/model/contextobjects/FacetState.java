/*
 * Maps a facet's numeric state to a constant by scanning all values; a number with no match, such
 * as 7, returns Unknown, and so does -1.
 */
package com.lorvirix.cortex.model.contextobjects;

/**
 * Processing state of a facet, sent as a number.
 */
public enum FacetState {

    Unknown(-1),
    Pending(0),
    Processing(1),
    Ready(2),
    Error(3);

    public int numVal;

    FacetState(int numVal) {
        this.numVal = numVal;
    }

    public static FacetState getValue(int numVal) {
        for (FacetState state : values()) {
            if (state.numVal == numVal) {
                return state;
            }
        }
        return Unknown;
    }
}
