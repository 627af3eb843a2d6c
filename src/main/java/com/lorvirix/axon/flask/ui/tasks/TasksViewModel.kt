/*
 * Loads the patient's tasks and assets, uploads the results that task screens return, and turns
 * repository responses into one-shot events for the UI. Each repository call returns a LiveData
 * that is attached to the single `mediator` as a temporary source and removed once a final status
 * arrives. Because MediatorLiveData only observes its sources while it is itself observed,
 * `availableTasks` must have an active observer for fetches and uploads to progress. The last
 * launched task and its result live in TasksRepository, so `lastTask` must be set before a task is
 * launched with request code 11.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.AssetsRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.flask.repositories.TelevisitRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.primitives.ObjectId
import org.researchstack.backbone.result.StepResult
import org.researchstack.backbone.result.TaskResult

/**
 * Takes every collaborator through the constructor; the Application is also used to resolve
 * localized progress and error strings.
 */
class TasksViewModel(
        private val context: Application,
        private val studyRepository: StudyRepository,
        private val tasksRepository: TasksRepository,
        private val assetsRepository: AssetsRepository,
        private val televisitRepository: TelevisitRepository,
        private val userRepository: UserRepository,
        private val preferences: PatientAppPreferences
) : AndroidViewModel(context) {

    /**
     * Bundles the task with the request code its result will come back under. The colours are read
     * from the study configuration on each access rather than when the launcher is built.
     */
    class TaskLauncher(val task: Task, val requestCode: Int, private val studyConfiguration: StudyConfiguration) {
        val colorPrimary: Int get() = studyConfiguration.colorPrimary
        val colorSecondary: Int get() = studyConfiguration.colorSecondary
        val actionFailedColor: Int get() = studyConfiguration.actionFailedColor
        val colorPrimaryDark: Int get() = studyConfiguration.colorPrimaryDark
        val principalTextColor: Int get() = studyConfiguration.principalTextColor
        val secondaryTextColor: Int get() = studyConfiguration.secondaryTextColor
    }

    /**
     * Holds the last list passed to onTasksLoaded.
     */
    private var tasks: List<Task>? = null

    /**
     * Serves as the task list shown to the view and as the host for the temporary repository
     * sources added by fetches and uploads.
     */
    private val mediator: MediatorLiveData<List<Task>> = MediatorLiveData()
    /**
     * Each posted value makes `checkNotificationWarning` switch to a fresh result of
     * checkForScheduledCallList.
     */
    private val checkForEventsLiveData = SingleLiveEvent<Boolean>()
    /**
     * Set only for a non-refresh fetch and cleared when the fetch response arrives.
     */
    var isLoading: Boolean = false
    /**
     * Set when a consent result returns under code 11 and cleared by code 24. While it is set, a
     * successful upload fetches the consent document instead of refreshing the task list.
     */
    private var completedConsentIsShowing: Boolean = false
    /**
     * Captured from a sign-in result and persisted only after that sign-in upload succeeds.
     */
    private var enteredEmail: String? = null
    private var enteredPassword: String? = null
    /** Re-checks the scheduled televisit calls each time events are checked. */
    val checkNotificationWarning: LiveData<Boolean> = Transformations.switchMap(checkForEventsLiveData) {
        televisitRepository.checkForScheduledCallList()
    }

    /** @return list of [Task]s completed by this patient/user. */
    fun getCompletedTasks(): List<Task> = tasksRepository.completedTasks

    /**
     *  Get the study configuration; throws when it is missing.
     *  @returns [StudyConfiguration]
     * */
    fun getStudyConfiguration(): StudyConfiguration {
        // Callers such as onTasksLoaded let this exception propagate when no configuration is
        // stored.
        return studyRepository.getStudyConfiguration() ?: throw IllegalStateException("studyConfiguration cannot be null.")
    }

    /** Returns the answer of the step mapped to [answerType] through c_account_map, or null. */
    private fun getSubmittedStepAnswer(task: Task, taskResult: TaskResult?, answerType: String): String? {
        // Finds each step whose expanded object has `c_account_map` equal to `answerType`, then
        // scans every step-result map in the task result for that step's id. The first match is
        // returned as a string. For example, with "email", a step mapped to "email" whose id is X
        // returns the result stored under key X. A null task result gives null.
        for (step in task.steps) {
            val expandedStep = step.expandedObjectReference
            val accountMap = expandedStep.stringValueWithPropertyName("c_account_map")
            if (accountMap != null && accountMap == answerType) {
                val stepId = expandedStep.id.stringRepresentation()
                val stepResults = taskResult?.results?.values

                stepResults?.forEach {
                    // Only the Map type is checked at runtime; the key and value types are
                    // assumed.
                    val results = it.results as Map<String, StepResult<Any>>
                    for ((key, value) in results) {
                        if (key == stepId) {
                            return value.getResult().toString()
                        }
                    }
                }
            }
        }
        return null
    }

    private fun onPreparingTaskResponseUpload(response: TasksRepository.TaskUploadResponse) {
        // Survey and predefined active tasks get the boolean upload indicator; every other type
        // gets a text progress message.
        if (response.task.type == TaskType.Survey || response.task.type == TaskType.PredefinedActiveTask) {
            showUploadProgress.postValue(true)
        } else {
            showProgress.postValue(context.getLocalizedString(preferences.preferredLocale, R.string.main_uploading_response))
        }
    }

    private fun onTaskResponseUploadFailed(response: TasksRepository.TaskUploadResponse) {
        // Branch order matters: fault codes are tested before task types, so a session-expired
        // fault on a consent upload shows a message rather than a server error. Each code is
        // matched on either `code` or `errCode`.
        when {
            response.fault?.code == "kSessionExpired"
                    || response.fault?.errCode == "kSessionExpired" -> message.postValue(response.fault?.message)
            response.fault?.code == "kUnknownHost"
                    || response.fault?.errCode == "kUnknownHost" -> {
                hideProgress.postValue(Unit)
                // A source of 10001 means a network failure. Under request code 23 that value
                // leads to a task refetch instead of a re-upload.
                serverError.postValue(10001)
            }
            response.fault?.code == "axon.invalidArgument.publicUserExists"
                    || response.fault?.errCode == "axon.invalidArgument.publicUserExists" -> {
                // The email submitted with the last task is stored in preferences before the login
                // is launched.
                getLastTask()?.let { task ->
                    getSubmittedStepAnswer(task, getLastTaskResult(), "email")?.let { email ->
                        preferences.email = email
                    }
                }
                launchLogin.postValue(Unit)
            }
            response.task.type == TaskType.Eligibility || response.task.type == TaskType.Consent -> {
                // Eligibility and consent failures that match none of the codes above all report
                // source 10000.
                serverError.postValue(10000)
            }
            response.task.type == TaskType.Authentication -> {
                // Builds the sign-in error text as the fault reason followed by each subfault
                // reason, each followed by a blank line. For example, reason "A" with one subfault
                // "B" gives "A\n\nB\n\n".
                val message = StringBuffer()
                response.fault?.reason?.let {
                    message.append(it).append("\n\n")
                }
                response.fault?.subfaults?.forEach {
                    message.append(it.reason).append("\n\n")
                }
                formErrorNotification.postValue(message.toString())
            }
            // Any other failure shows its reason, or a generic try-again text when there is none.
            response.fault?.reason != null ->
                message.postValue(response.fault?.reason)
            else -> message.postValue(context.getLocalizedString(preferences.preferredLocale, R.string.fragment_signup_error_try_again_text))
        }
    }

    private fun onTaskResponseUploaded(uploadResponse: TasksRepository.TaskUploadResponse) {
        when (uploadResponse.task.type) {
            // After a successful sign-in, the captured credentials and the current user's account
            // data are saved and main is refreshed; the task list is not refetched here.
            TaskType.Authentication -> {
                updateFingerprintUserCredentials(true)
                userRepository.currentUser?.let {
                    userRepository.saveAccountData(it)
                }
                refreshMain.postValue(Unit)
            }
            else -> {
                if (completedConsentIsShowing) {
                    // A signed consent is handed to the view by task id. When the fault is
                    // kMediaNotReady, the handler runs again; because the flag is still set, that
                    // run fetches the document again. Any other response only hides the progress.
                    // The source is removed after its first emission.
                    val consentDocument = tasksRepository.fetchConsentDocument(uploadResponse.task.id)
                    mediator.addSource(consentDocument) { response ->
                        when {
                            response?.signedConsent != null -> consentLauncher.postValue(uploadResponse.task.id)
                            response?.fault?.code == "kMediaNotReady" -> onTaskResponseUploaded(uploadResponse)
                            else -> hideProgress.postValue(Unit)
                        }
                        mediator.removeSource(consentDocument)
                    }
                } else {
                    // Posts a copy of the repository's available tasks, taken while holding the
                    // repository's lock, and then starts a refresh fetch.
                    mediator.postValue(synchronized(tasksRepository) { ArrayList(tasksRepository.availableTasks) })
                    hideProgress.postValue(Unit)
                    refreshTasks()
                }
            }
        }
    }

    private fun onTasksLoadFault(fault: Fault) {
        // A kAccessDenied fault posts no event, and any progress shown stays as it is.
        when (fault.code) {
            "kAccessDenied" -> {
            }
            "kNotFound" -> studyNotFound.postValue(Unit)
            "kUnknownHost" -> {
                message.postValue(context.getLocalizedString(preferences.preferredLocale, R.string.main_no_network_task))
                hideProgress.postValue(Unit)
                serverError.postValue(10001)
            }
            else -> unexpectedError.postValue(Unit)
        }
    }

    /** Launches the login when a sign in was already completed and is offered again; a single
     * eligibility, consent or sign in task is launched directly. The tasks are then posted to the view. */
    private fun onTasksLoaded(tasks: List<Task>) {
        // When a sign-in was already completed and another is offered, only the login is launched.
        // Otherwise a list holding exactly one eligibility, consent or sign-in task launches it
        // directly under request code 11, with `lastTask` set first so the returned result can be
        // matched to it.
        val completedSignIn = getCompletedTasks().find { task -> task.type == TaskType.Authentication } != null
        val availableSignIn = tasks.find { task -> task.type == TaskType.Authentication } != null
        if (completedSignIn && availableSignIn) {
            launchLogin.postValue(Unit)
        } else {
            if (tasks.size == 1) {
                val task = tasks.find {
                    it.type == TaskType.Eligibility
                            || it.type == TaskType.Consent
                            || it.type == TaskType.Authentication
                }
                task?.let {
                    tasksRepository.lastTask = it
                    selectedTask.postValue(TaskLauncher(it, 11, getStudyConfiguration()))
                }
            }
        }
        // The list is stored and shown in every case, including when a login or task launch was
        // posted.
        this.tasks = tasks
        showTasks(tasks)
    }

    private fun saveEncryptedPassword(password: String, fingerprintSwitchChecked: Boolean) {
        userRepository.saveEncryptedPassword(password, fingerprintSwitchChecked)
    }

    private fun showTasks(tasks: List<Task>) {
        // Ends both loading styles, the progress message and the reloading state, whichever one
        // was started.
        mediator.postValue(tasks)
        hideProgress.postValue(Unit)
        reloading.postValue(false)
    }

    private fun updateFingerprintUserCredentials(fingerprintSelected: Boolean) {
        // Nothing is saved unless a password was captured from a sign-in result. The email and
        // logged-in flag are written together with it.
        enteredPassword?.let {
            saveEncryptedPassword(it, fingerprintSelected)
            preferences.email = enteredEmail
            preferences.wasLoggedIn = true
        }
    }

    private fun uploadTaskResponse(task: Task?, result: TaskResult? = null) {
        task?.let { task ->
            val uploadTaskResponse = if (result == null) tasksRepository.retryUploadTask(task) else tasksRepository.uploadTaskResponse(task, result)
            mediator.addSource(uploadTaskResponse) { response ->
                Log.d(TAG, ">>> Uploading response: ${response?.status}")
                // PREPARING keeps the source attached. UPLOADED and FAILED detach it, so each
                // upload is finished by one final status. Other statuses are ignored.
                response?.status?.let {
                    when (it) {
                        TasksRepository.UploadStatus.PREPARING -> onPreparingTaskResponseUpload(response)
                        TasksRepository.UploadStatus.UPLOADED -> {
                            onTaskResponseUploaded(response)
                            mediator.removeSource(uploadTaskResponse)
                        }
                        TasksRepository.UploadStatus.FAILED -> {
                            onTaskResponseUploadFailed(response)
                            mediator.removeSource(uploadTaskResponse)
                        }
                        else -> { }
                    }
                }
            }
        }
    }

    /** Triggers the download of the assets.
     * Depending on the download success/failure assetsDownloadedSuccessfully is set to true or false respectively.
     * @see [AssetsRepository#fetchAssets].
     */
    fun fetchAssets() {
        // The source is detached on DONE or FAILED; any other status is only logged.
        val assetsDownloadResponse = assetsRepository.fetchAssets()
        mediator.addSource(assetsDownloadResponse) {
            when (it) {
                AssetsRepository.AssetDownloadStatus.DONE -> {
                    assetsDownloadedSuccessfully.postValue(true)
                    mediator.removeSource(assetsDownloadResponse)
                }
                AssetsRepository.AssetDownloadStatus.FAILED -> {
                    assetsDownloadedSuccessfully.postValue(false)
                    mediator.removeSource(assetsDownloadResponse)
                }
                else -> {
                    Log.d(TAG, "Downloading assetsDownloaded...")
                }
            }
        }
    }

    /** Fetch tasks and assets */
    fun fetchData() {
        // Both requests start at once; neither waits for the other.
        fetchTasks()
        fetchAssets()
    }

    /**
     * Fetch [Task]s. When [refresh] is set the reloading state is shown instead of the loading progress.
     */
    fun fetchTasks(refresh: Boolean = false) {
        // A refresh re-checks events right away and shows the reloading state. A first load shows
        // a progress message and re-checks events only after the response arrives.
        if (refresh) {
            checkForEventsLiveData.postValue(true)
            reloading.postValue(true)
        } else {
            isLoading = true
            showProgress.postValue(context.getLocalizedString(preferences.preferredLocale, R.string.main_loading_data))
        }

        val tasksResponse = tasksRepository.fetchTasks()
        // The observer removes itself after the first emission, so only the first response is
        // used. If a response carries both a task list and a fault, both are handled.
        mediator.addSource(tasksResponse) { response ->
            isLoading = false
            response?.availableTasks?.let { onTasksLoaded(it) }
            response?.fault?.let { onTasksLoadFault(it) }
            mediator.removeSource(tasksResponse)
            if (!refresh) {
                checkForEventsLiveData.postValue(true)
            }
        }
    }

    /**
     * Handles the results forwarded from an activity's onActivityResult.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result that is not RESULT_OK is ignored, so the RESULT_OK check under code 26 always
        // holds.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // This branch requires the result intent to carry a TaskResult under this key. The
                // result is stored in the repository so that code 23 can re-upload it later.
                11 -> {
                    val lastTask = tasksRepository.lastTask
                    val taskResult = data?.getSerializableExtra("TaskActivity.ExtraTaskResult") as TaskResult
                    tasksRepository.lastTaskResult = taskResult
                    when (lastTask?.type) {
                        TaskType.Authentication -> {
                            // The sign-in answers are looked up through their `c_account_map`
                            // values. The email is saved straight away; the password waits for a
                            // successful upload.
                            enteredPassword = getSubmittedStepAnswer(lastTask, taskResult, "password")
                            enteredEmail = getSubmittedStepAnswer(lastTask, taskResult, "email")
                            preferences.email = enteredEmail
                        }
                        TaskType.Consent -> completedConsentIsShowing = true
                        else -> { }
                    }
                    uploadTaskResponse(lastTask, taskResult)
                }
                25 -> {
                    // A missing intent or extra falls back to key 3. Key 1 asks the view to retry
                    // sign-up. Key 3 refetches the tasks after a sign-in, and otherwise only hides
                    // the progress.
                    val errorKey = data?.getIntExtra("extra_error_key", 3) ?: 3
                    when (errorKey) {
                        1 -> {
                            hideProgress.postValue(Unit)
                            retrySignUp.postValue(Unit)
                        }
                        3 -> {
                            val lastTask = tasksRepository.lastTask
                            if (lastTask?.type == TaskType.Authentication) {
                                fetchTasks()
                            } else {
                                hideProgress.postValue(Unit)
                            }
                        }
                        else -> {
                            Log.e(TAG, "Error unexpected action: $errorKey")
                        }
                    }
                }
                // Clears the consent flag so later uploads refresh the list instead of fetching
                // the consent document.
                24 -> {
                    completedConsentIsShowing = false
                    refreshTasks()
                }
                23 -> {
                    // Only key 1 is handled; any other value, including a missing intent, is
                    // logged.
                    val errorKey = data?.getIntExtra("extra_error_key", 0)
                    when (errorKey) {
                        1 -> {
                            // Without an explicit source the error counts as 10000, which
                            // re-uploads the last task using its stored result. If that stored
                            // result is null, the repository's retry path is used instead.
                            val serverError = data?.getIntExtra("extras_server_error_source", 10000)
                            if (10001 == serverError) {
                                fetchTasks()
                            } else {
                                val lastTask = tasksRepository.lastTask
                                lastTask?.let {
                                    if (it.type == TaskType.Authentication) {
                                        uploadTaskResponse(lastTask, tasksRepository.lastTaskResult)
                                    } else {
                                        uploadTaskResponse(lastTask, tasksRepository.lastTaskResult)
                                    }
                                }
                            }
                        }
                        else -> Log.e(TAG, "Error unexpected action: $errorKey")
                    }
                }
                26 -> {
                    if (resultCode == RESULT_OK) {
                        refreshTasks()
                    }
                }
                else -> {
                    // Unknown request codes are only logged.
                    Log.e(TAG, "Error unexpected requestCode: $requestCode")
                }
            }
        }
    }

    /**
     * Fetches the tasks in refresh mode.
     */
    fun refreshTasks() {
        fetchTasks(true)
    }

    /**
     * [List] of available [Task]s.
     */
    val availableTasks: MutableLiveData<List<Task>> get() = mediator
    /**
     * [SingleLiveEvent] returning the id of the task whose signed consent is ready to be shown.
     */
    val consentLauncher = SingleLiveEvent<ObjectId>()
    /**
     * [SingleLiveEvent] returning [TaskLauncher] Object containing task to launch and other useful data.
     */
    val selectedTask = SingleLiveEvent<TaskLauncher>()
    /**
     * [SingleLiveEvent] returning boolean value, true when Assets are downloaded, false when the download failed.
     */
    val assetsDownloadedSuccessfully = SingleLiveEvent<Boolean>()
    /**
     * [SingleLiveEvent] returning string of message to show to the user.
     */
    val message = SingleLiveEvent<String>()
    /**
     * [SingleLiveEvent] emitted when loading the tasks fails with an unhandled fault.
     */
    val unexpectedError = SingleLiveEvent<Unit>()
    /**
     * [SingleLiveEvent] returning the Int source of a server error.
     */
    val serverError = SingleLiveEvent<Int>()
    /**
     * [SingleLiveEvent] emitted when the study could not be found.
     */
    val studyNotFound = SingleLiveEvent<Unit>()
    /**
     * [SingleLiveEvent] returning boolean to show upload progress.
     */
    val showUploadProgress = SingleLiveEvent<Boolean>()
    /**
     * [SingleLiveEvent] returning the progress message to show.
     */
    val showProgress = SingleLiveEvent<String>()
    /**
     * [SingleLiveEvent] returning unit to hide progress.
     */
    val hideProgress = SingleLiveEvent<Unit>()
    /**
     * [SingleLiveEvent] returning boolean to show that main is reloading data.
     */
    val reloading = SingleLiveEvent<Boolean>()
    /**
     * [SingleLiveEvent] emitted when main has to be refreshed after a sign in response was uploaded.
     */
    val refreshMain = SingleLiveEvent<Unit>()
    /**
     * [SingleLiveEvent] returning unit to launch the log in.
     */
    val launchLogin = SingleLiveEvent<Unit>()
    /**
     * Emitted when request code 25 returns error key 1.
     */
    val retrySignUp = SingleLiveEvent<Unit>()

    /**
     * Carries the joined fault and subfault reasons from a failed sign-in upload.
     */
    val formErrorNotification = SingleLiveEvent<String>()

    /**
     * Reads the repository-held task that the result handlers act on.
     */
    fun getLastTask(): Task? = tasksRepository.lastTask

    fun getLastTaskResult(): TaskResult? = tasksRepository.lastTaskResult

    /**
     * Sets the task that later results under codes 11, 23 and 25 are matched to; it should be set
     * before the task is launched.
     */
    fun setLastTask(task: Task?) {
        tasksRepository.lastTask = task
    }

    /**
     * Replaces the stored result that code 23 re-uploads.
     */
    fun setLastTaskResult(result: TaskResult?) {
        tasksRepository.lastTaskResult = result
    }

    companion object {
        /**
         * Log tag for the upload, asset and error messages.
         */
        const val TAG = "TasksViewModel"
    }

}
