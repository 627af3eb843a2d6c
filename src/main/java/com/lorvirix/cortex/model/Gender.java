package com.lorvirix.cortex.model;

/**
 * Account gender. The server form is the lowercase word; the short form is its first letter.
 */
public enum Gender {

    Male("male"),
    Female("female"),
    Unknown("unknown"),
    Trans("trans"),
    Other("other"),
    Neither("neither");

    private final String serverName;

    Gender(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Accepts the word or its first letter, in any case. Null or anything else gives Unknown.
     */
    public static Gender genderFromString(String gender) {
        if (gender != null) {
            String trimmed = gender.trim();
            for (Gender value : values()) {
                if (value.serverName.equalsIgnoreCase(trimmed)
                        || (trimmed.length() == 1 && value.serverName.substring(0, 1).equalsIgnoreCase(trimmed))) {
                    return value;
                }
            }
        }
        return Unknown;
    }

    public static String stringFromGender(Gender gender, boolean shortForm) {
        Gender value = gender == null ? Unknown : gender;
        return shortForm ? value.serverName.substring(0, 1) : value.serverName;
    }
}
