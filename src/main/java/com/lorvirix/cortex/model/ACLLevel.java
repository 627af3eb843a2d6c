package com.lorvirix.cortex.model;

/**
 * Numeric access levels; a higher number grants more. NotSet marks a level the server did not
 * send, which blocks the operation it guards.
 */
public enum ACLLevel {

    NotSet(-1),
    Public(1),
    Connected(2),
    Reserved(3),
    Share(4),
    Update(5),
    Delete(6),
    Script(7),
    Owner(8);

    public int numVal;

    ACLLevel(int numVal) {
        this.numVal = numVal;
    }

    /**
     * Any number without a level maps to NotSet.
     */
    public static ACLLevel getAclLevel(int numVal) {
        for (ACLLevel level : values()) {
            if (level.numVal == numVal) {
                return level;
            }
        }
        return NotSet;
    }

    public int getNumVal() {
        return numVal;
    }
}
