/*
 * Maps the integer direction of a pending connection request to a constant, with NotSet for any
 * unknown value.
 */
package com.lorvirix.cortex.model;

public enum PendingConnectionType {

    NotSet(-1),
    Incoming(0), // Someone wants to connect to currentUser
    Outgoing(1); // currentUser sent request to someone

    public int numVal;

    PendingConnectionType(int numVal) {
        this.numVal = numVal;
    }

    /**
     * Any value other than 0 or 1, such as -1 or 5, becomes NotSet.
     */
    public static PendingConnectionType getPendingConnectionType(int pendingType) {
        switch (pendingType) {
            case 0:
                return Incoming;
            case 1:
                return Outgoing;
            default:
                return NotSet;
        }
    }

    public static boolean isValid(PendingConnectionType type) {

        // True only for Incoming and Outgoing, because NotSet's -1 fails the strict lower bound.
        return type.getNumVal() > NotSet.getNumVal() && type.getNumVal() <= Outgoing.getNumVal();
    }

    public int getNumVal() {
        return numVal;
    }
}
