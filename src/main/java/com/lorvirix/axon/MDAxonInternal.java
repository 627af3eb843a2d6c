package com.lorvirix.axon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.callbacks.ObjectsListOrFaultCallback;
import com.lorvirix.axon.callbacks.PasswordStrengthCallback;
import com.lorvirix.axon.model.PublicUser;
import com.lorvirix.axon.model.group.Group;
import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.study.Study;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.List;

/**
 * Operations intended for use inside the SDK, kept apart from the public MDAxon facade. Results
 * are delivered through callbacks, either as objects or as a fault.
 */
public interface MDAxonInternal {

    /**
     * Notification name constant. Any code posting or matching it depends on the exact string
     * value.
     */
    String NotificationStudyConfigured = "kStudySettedNotification";

    /**
     * Method to validate the strength of a password.
     *
     * @param password: the password to check.
     * @param callback: the callback to be called when the result is available.
     */
    void validatePasswordStrength(@NonNull String password, @NonNull PasswordStrengthCallback callback);

    /**
     * Get from the server the the list of studies based on the passed api params.
     *
     * @param params:   the parameters used by the API to filter the response.
     * @param callback: to be called when the process end.
     */
    void listStudies(APIParameters params, @NonNull ObjectsListOrFaultCallback<Study> callback);

    /**
     * List the task assignments for the current user
     *
     * @param params        params
     * @param listOrFaultCallback    callback
     */
    void listTaskAssignment(APIParameters params, @NonNull ObjectsListOrFaultCallback<TaskAssignment> listOrFaultCallback);

    /**
     * List the groups
     * @param params params
     * @param listOrFaultCallback callback
     */
    void listGroups(APIParameters params, @NonNull ObjectsListOrFaultCallback<Group> listOrFaultCallback);

    /**
     * List the tasks associated with the input study.
     *
     * @param study:    the study to use for get the tasks.
     * @param callback: the list of tasks.
     */
    void listStudyTasks(@NonNull Study study, @NonNull ObjectsListOrFaultCallback<Task> callback);

    /**
     * Get a study task based on an object id.
     *
     * @param taskId:   the task id.
     * @param callback: the callback used to send back the task
     */
    void getTask(@NonNull ObjectId taskId, @NonNull ObjectOrFaultCallback<Task> callback);

    /**
     * List the steps of a study task.
     *
     * @param task:     the study task.
     * @param callback: a list of steps.
     */
    void listTaskSteps(@NonNull Task task, ObjectsListOrFaultCallback<Step> callback);

    /**
     * List the steps matching the api parameters.
     * @param params of the api request.
     * @param callback to be called after the process end.
     */
    void listSteps(APIParameters params, @NonNull ObjectsListOrFaultCallback<Step> callback);

    /**
     * List the tasks matching the api parameters.
     * @param params object used to create the api request.
     * @param callback to be called after the process ends.
     */
    void listTasks(@NonNull APIParameters params, @NonNull ObjectsListOrFaultCallback<Task> callback);

    /**
     * Process a list of instances into a list of objects created from the instances data.
     *
     * @param instances: the instances to use for create the final array.
     * @param cls        the class of the instances.
     * @param lowLimit   flag controlling the list size limit.
     * @param callback   the callback to call when the process ends.
     */
    <Type> void processList(List<ObjectInstance> instances, Class cls, boolean lowLimit, ObjectsListOrFaultCallback<Type> callback);

    /**
     * Get the location of the general storage directory.
     *
     * @return a string with the directory value.
     */
    @Nullable
    String getGeneralOutputDirectory();

    /**
     * Get the location of the storage directory  where the user task results are storage.
     *
     * @return a string with the directory value.
     */
    @Nullable
    String getOutputDirectoryForCurrentUser();

    /**
     * Return the current user if one is selected.
     * @return the instance of the current user.
     */
    PublicUser getPublicUser();
}
