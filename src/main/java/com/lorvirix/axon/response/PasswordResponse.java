package com.lorvirix.axon.response;

import java.util.List;

/**
 * Result of a password strength check ({@code data} of routes/password_strength), read with Gson
 */
public class PasswordResponse {

    /**
     * true if the password is strong enough
     */
    public boolean isValid;

    /**
     * why the password is not strong enough
     */
    public Feedback feedback;

    public static class Feedback {
        /**
         * the main reason, may be null or empty
         */
        public String warning;
        public List<String> suggestions;
    }
}
