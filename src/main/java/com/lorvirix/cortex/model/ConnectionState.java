/*
 * Maps the numeric connection state by searching the values in order: 0 gives Pending, 1 gives
 * Active, and any other number gives Unknown.
 */
package com.lorvirix.cortex.model;

/**
 * The numeric "state" of a connection.
 */
public enum ConnectionState {

    Unknown(-1),
    Pending(0),
    Active(1);

    public int numVal;

    ConnectionState(int numVal) {
        this.numVal = numVal;
    }

    public static ConnectionState getConnectionState(int numVal) {
        for (ConnectionState state : values()) {
            if (state.numVal == numVal) {
                return state;
            }
        }
        return Unknown;
    }
}
