package com.lorvirix.axon.callbacks;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.Fault;

import java.util.List;

/**
 * Callback to handle result of password strength checking
 */

public interface PasswordStrengthCallback {
    /**
     * isValid - handle result if password was considered strong enough
     */
    void isValid();

    /**
     * isNotValid - handle result if password isn't considered strong enough
     *
     * @param passwordRules - Password Rules from Config
     * @param messages      - array list of messages describing why the password is not strong enough
     */
    void isNotValid(@NonNull final String passwordRules, @NonNull final List<String> messages);

    /**
     * onFault - handle an error that occurred during the request
     *
     * @param fault - Fault object
     */
    void onFault(@NonNull final Fault fault);
}
