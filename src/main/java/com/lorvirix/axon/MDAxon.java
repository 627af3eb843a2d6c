package com.lorvirix.axon;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.callbacks.ObjectsListOrFaultCallback;
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback;
import com.lorvirix.axon.managers.assets.AssetDownloader;
import com.lorvirix.axon.managers.response.ResponseUploader;
import com.lorvirix.axon.managers.task.UserTaskManager;
import com.lorvirix.axon.model.AxonConfig;
import com.lorvirix.axon.model.PublicUser;
import com.lorvirix.axon.model.study.SignedConsentInfo;
import com.lorvirix.axon.model.study.Study;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.api.ApiClient;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.primitives.ObjectId;

import org.researchstack.backbone.result.TaskResult;

/**
 * Facade of the Axon SDK.
 */
public interface MDAxon {

    /**
     * Notification name constant. Code that posts or matches this notification relies on the exact
     * string, so changing it breaks those matches.
     */
    String NotificationAuthEntityChanged = "kAuthEntityChangedNotification";

    /**
     * Initialize the SDK.
     *
     * @param application: the application instance.
     * @param config: the configuration of the SDK
     * @param callback:        method to call when the initialization process ends.
     */
    void initialize(Application application, AxonConfig config, SuccessOrFaultCallback callback);

    /**
     * Log into the service.
     *
     * @param username:           the user name for the login action.
     * @param password:           the password for the login action.
     * @param invitationToken: optional token if the condition are set to invite a user.
     * @param callback:           method to call when the login process ends.
     */
    void logIn(@NonNull String username, @NonNull String password, String invitationToken, ObjectOrFaultCallback<Account> callback);

    /**
     * Leave the current study.
     *
     * @param callback: method to call when the process ends.
     */
    void leaveStudy(SuccessOrFaultCallback callback);

    /**
     * Download the study information.
     *
     * @param callback: method to call when the process ends.
     */
    void downloadStudyInformation(@NonNull ObjectOrFaultCallback<Study> callback);

    /**
     * Returns the study of the current user.
     *
     * @return the study or null.
     */
    @Nullable Study getUserStudy();

    /**
     * Set the user associated with the current study.
     */
    void setPublicUser(@Nullable PublicUser user);

    /**
     * Ask the service if it needs that the user to be invited.
     *
     * @param callback: the callback to send the status.
     */
    void requiresInvite(@NonNull ObjectOrFaultCallback<Boolean> callback);

    /**
     * Verify against the service if invitation code is correct.
     *
     * @param code: the invitation code to verify.
     */
    void verifyInvitationPin(@NonNull String code, @NonNull String phoneNumber, @NonNull SuccessOrFaultCallback callback);

    /**
     * Send a new invitation code.
     *
     * @param phoneNumber the phone number to notify
     * @param callback    method to call on finish or error
     */
    void resendVerificationPin(String phoneNumber, @NonNull SuccessOrFaultCallback callback);

     /**
     * Get the invitation token
     * @return token
     */
    String getInvitationToken();

    /**
     * Set the invitation token
     * @param invitationToken token
     */
    void setInvitationToken(String invitationToken);

    /**
     * Verify a previous saved token.
     * @param token: the token to verify.
     * @param callback: to be called when finish.
     */
    void verifyToken(@NonNull String token, @NonNull SuccessOrFaultCallback callback);


    /**
     * Returns the token for the current public user. Callers should not assume a value exists
     * before a user has been set.
     */
    String getPublicUserToken();

    /**
     * Shortcut to get the cortex api.
     *
     * @return the instance of the Axon Cortex
     */
    ApiClient getCortex();

    /**
     * Shortcut to get the asset downloader.
     *
     * @return the instance of the asset downloader
     */
    AssetDownloader getAssetDownloader();

    /**
     * Set the preferred locale.
     *
     * @param context  the context to apply the locale to
     * @param language the preferred language
     */
    void setPreferredLocale(@NonNull Context context, @NonNull String language);

    /**
     * Theme the action bar color of the task activity.
     * Each color will be used in a certain part of the action bar.
     *
     * @param intent:           the intent to be started.
     * @param primaryColor:     background color of the toolbar.
     * @param secondaryColor:   button color for the task.
     * @param fontColor:        font color for the task.
     * @param highlightedColor: font color that is highlighted.
     * @param neutralColor:     neutral color for the task, it is used when selected options are presented.
     */
    void themeTaskIntent(@NonNull Intent intent, @ColorInt int primaryColor, @ColorInt int secondaryColor,
                         @ColorInt int fontColor, @ColorInt int highlightedColor,
                         @ColorInt int neutralColor, @ColorInt int accentColor);

    /**
     * Returns the intent used to launch the task activity.
     *
     * @param context: the context to avoid memory leaks.
     * @param task:    the task that must be executed.
     * @return the intent to launch the task.
     */
    Intent getTaskActivityIntent(@NonNull Context context, @NonNull Task task);

    /**
     * Same as the two-argument form, but the launched task also receives the previously saved
     * TaskResult.
     */
    Intent getTaskActivityIntent(@NonNull Context context, @NonNull Task task, @NonNull TaskResult savedTaskResult);

    /**
     * Get the task manager.
     *
     * @return the instance of the Task manager.
     */
    UserTaskManager getTaskManager();

    /**
     * Get response uploader.
     *
     * @return the instance of the response upload manager.
     */
    ResponseUploader getResponseUploader();

    /**
     * Get the translated version of the message from the Error, if apply
     * @param error the backend error
     * @param message the backend message
     * @return the translated message
     */
    @Nullable
    String getLocalizedError(@Nullable Fault error, @Nullable String message);

    /**
     * Delivers the signed consent documents for the current study through the callback, or a fault
     * on failure.
     */
    void getConsentDocumentsForCurrentStudy(@NonNull ObjectsListOrFaultCallback<SignedConsentInfo> doneCallback);

    /**
     * Delivers the signed consent document tied to the given task id through the callback, or a
     * fault on failure.
     */
    void getConsentDocumentForTask(@NonNull ObjectId taskId, @NonNull ObjectOrFaultCallback<SignedConsentInfo> callback);

    /**
     * Returns the identifier of the current group as a string.
     */
    String getCurrentGroupId();


}
