package com.lorvirix.cortex.model;

/**
 * Processing state of an uploaded file, sent and stored as its number.
 */
public enum FileState {

    Unknown(-1),
    Pending(0),
    Processing(1),
    Ready(2),
    Error(3);

    public int numVal;

    FileState(int numVal) {
        this.numVal = numVal;
    }

    public static FileState fileState(int numVal) {
        for (FileState state : values()) {
            if (state.numVal == numVal) {
                return state;
            }
        }
        return Unknown;
    }

    public int getNumVal() {
        return numVal;
    }
}
