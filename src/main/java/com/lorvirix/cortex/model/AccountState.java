/*
 * Maps the state string to Unverified or Verified, ignoring case; null and any other text give
 * Unknown.
 */
package com.lorvirix.cortex.model;

/**
 * The account "state" string.
 */
public enum AccountState {

    Unverified,
    Verified,
    Unknown;

    public static AccountState accountStateFromString(String state) {
        if ("unverified".equalsIgnoreCase(state)) {
            return Unverified;
        } else if ("verified".equalsIgnoreCase(state)) {
            return Verified;
        }
        return Unknown;
    }
}
