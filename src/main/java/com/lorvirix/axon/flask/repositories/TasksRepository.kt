package com.lorvirix.axon.flask.repositories

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.model.base.AxonNotification
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.axon.model.task.Task
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.primitives.ObjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.researchstack.backbone.result.TaskResult
import org.researchstack.backbone.utils.LocaleUtils
import kotlin.coroutines.CoroutineContext

/**
 * Runs work on the IO dispatcher under one Job, so the task lists and lastTask/lastTaskResult may
 * be written from background threads.
 */
class TasksRepository(private val axon: MDAxon, private val notificationCenter: NotificationCenter) : CoroutineScope {

    private val job = Job()
    var lastTask: Task? = null
    var lastTaskResult: TaskResult? = null
    val availableTasks = ArrayList<Task>()
    @Volatile var completedTasks = ArrayList<Task>()

    /**
     * Cancels only the children, so the Job stays active and later fetches can still launch.
     */
    fun cancel() = coroutineContext.cancelChildren()
    override val coroutineContext: CoroutineContext get() = Dispatchers.IO + job

    /**
     * Returns at once; the value is posted from the IO thread once the fetch finishes.
     */
    fun fetchTasks(): MutableLiveData<TaskResponse> {
        val responseData = MutableLiveData<TaskResponse>()
        launch {
            val response = axon.taskManager.fetchTasks()

            /**
             * Fetch the tasks and sort them by name.

             */
            val tasksToSort = response.data?.availableTasks
                    ?.toMutableList()
            val completedTasksToSort = response.data?.completedTasks
                    ?.toMutableList()

            // Null names compare as an empty string, so unnamed tasks sort first; the order is
            // case-sensitive, so "B" comes before "a".
            val comparator = Comparator<Task> { task1, task2 ->
                (task1.name ?: "").compareTo(task2.name ?: "")
            }

            // Sort the tasks
            tasksToSort?.sortWith(comparator)
            completedTasksToSort?.sortWith(comparator)

            // A fault clears both lists; if data came with it, a success post follows, and because
            // postValue keeps only the latest pending value, observers may see just that one.
            response.fault?.let {
                responseData.postValue(TaskResponse(fault = it))
                synchronized(this@TasksRepository) {
                    availableTasks.clear()
                    completedTasks = ArrayList()
                }
            }

            // With neither a fault nor any list, nothing is posted and the LiveData never gets a
            // value.
            if (null != tasksToSort || null != completedTasksToSort) {
                // Add all the tasks to the data source
                val tasksCopy = synchronized(this@TasksRepository) {
                    tasksToSort?.let {
                        // Each list is replaced only when its own result is non-null, so a missing
                        // completed list keeps the previous completedTasks.
                        availableTasks.clear()
                        availableTasks.addAll(it)
                    }
                    completedTasksToSort?.let {
                        completedTasks = ArrayList(it)
                    }
                    ArrayList(availableTasks)
                }

                // Posts a copy of availableTasks and gives completedTasks a new list, so the next
                // fetch's clear and refill touch neither; completed tasks are read from the
                // property.
                responseData.postValue(TaskResponse(tasksCopy))
            }
        }

        return responseData
    }

    /**
     * Runs outside the coroutine scope, so cancel() has no effect on it; postValue lets the
     * callback run on any thread.
     */
    fun fetchConsentDocument(taskId: ObjectId): MutableLiveData<GetConsentDocumentResponse> {
        with(MutableLiveData<GetConsentDocumentResponse>()) {
            axon.getConsentDocumentForTask(taskId, object : ObjectOrFaultCallback<SignedConsentInfo> {
                override fun onObject(obj: SignedConsentInfo?) {
                    postValue(GetConsentDocumentResponse(signedConsent = obj))
                }

                override fun onFault(fault: Fault) {
                    postValue(GetConsentDocumentResponse(fault = fault))
                }
            })
            return this
        }
    }

    /**
     * { DANGER }
     *
     *
     * This is the old way to upload a task and should not be used!
     *
     *
     * { DANGER }

     * @param task - Object Task
     * *
     * @return - TaskUploadResponse through LiveData
     */
    @Deprecated("Use uploadTaskResponse() instaed.")
    fun retryUploadTask(task: Task): LiveData<TaskUploadResponse> {
        // A null result makes uploadResponse retry the earlier send instead of sending a new
        // result.
        return uploadResponse(task, null)
    }

    /**
     * This method calls `uploadResponse` with `taskResult`. See documentation there
     * for more details
     *
     * @param task
     * * The task the `taskResult` belongs to.
     * @param taskResult
     * @return `LiveData` of `TaskUploadResponse` with success, loading and error cases
     */
    fun uploadTaskResponse(task: Task, taskResult: TaskResult): LiveData<TaskUploadResponse> {
        return uploadResponse(task, taskResult)
    }

    /**
     * This method subscribes to all the notifications
     * from the response uploader and returns the data with proper messages.

     * @param task
     * * The task the response is uploaded for.
     * @param taskResult
     * * taskResult for a particular task, it can be null to identify a "retry" call. See `retryUploadTask` from this class
     * @return `LiveData` of `TaskUploadResponse` with the upload states
     */
    private fun uploadResponse(uploadTask: Task, taskResult: TaskResult?): LiveData<TaskUploadResponse> {
        val responseData = MutableLiveData<TaskUploadResponse>()

        /**
         * Observer that maps the uploader notifications to upload states.
         * It is removed once the upload completes or fails.
         */
        val receiver = object : BroadcastReceiver() {
            // Registered for all uploader notifications; only the completed and failed cases
            // remove it.
            override fun onReceive(context: Context?, intent: Intent?) {
                /**
                 * Extracting the needed parameters for handling specific notifications.
                 */
                val action: String? = intent?.action
                val extras = intent?.extras

                when (action) {
                    /**
                     * kPrepareTaskResponseNotification -or- kStartedToSendResponseToTaskNotification
                     *
                     * Doesn't remove the observer.
                     * `kFailedToSendResponseToTaskNotification` & `kCompletedResponseToTaskNotification`
                     * are the finish notifications that remove the observer.
                     */
                    "kPrepareTaskResponseNotification", "kStartedToSendResponseToTaskNotification" -> {
                        MDLog.d(TAG, "Preparing to send task response")

                        // Send data to the user
                        val data = extras?.get("object") as Map<*, *>
                        responseData.postValue(TaskUploadResponse(uploadTask, data, UploadStatus.PREPARING))
                    }

                    /**
                     *
                     * kProgressToTaskResponseNotification = While the uploader sends the data
                     *
                     * Doesn't remove the observer.
                     */
                    "kProgressToTaskResponseNotification" -> {
                        MDLog.d(TAG, "Sending task response")

                        val data = extras?.get("object") as Map<*, *>
                        responseData.postValue(TaskUploadResponse(uploadTask, data, UploadStatus.UPLOADING))
                        // Send data to the user
                    }

                    /**
                     *
                     * kCompletedResponseToTaskNotification = When the uploader completes the task
                     *
                     * Removes the observer and handles the completed state.
                     */
                    "kCompletedResponseToTaskNotification" -> {
                        MDLog.d(TAG, "Finished sending task response")

                        val data = extras?.get("object") as Map<*, *>
                        responseData.postValue(TaskUploadResponse(uploadTask, data, UploadStatus.UPLOADED))
                        // Must be the repository, the same key passed when registering; a bare
                        // this would mean the receiver.
                        notificationCenter.removeObserver(this@TasksRepository)
                    }

                    /**
                     *
                     * kFailedToSendResponseToTaskNotification = When the uploader fails to send the task
                     *
                     * Removes the observer and handles the error state.
                     */
                    "kFailedToSendResponseToTaskNotification" -> {
                        MDLog.d(TAG, "Failed to send task response")

                        // Failures carry an AxonNotification under "object", not a Map.
                        val notification = extras?.get("object") as AxonNotification
                        with(notification.fault) {
                            // Keeps every field of the fault but replaces its message with one
                            // localized to the user's preferred locale.
                            val localizedFault = Fault(
                                    name,
                                    code,
                                    axon.getLocalizedError(
                                            this,
                                            LocaleUtils.getPreferredLocale(context)
                                    ),
                                    path, reason, subfaults
                            ).also { it.errCode = errCode }

                            // Send data to the user
                            responseData.postValue(TaskUploadResponse(uploadTask, localizedFault, UploadStatus.FAILED))
                            notificationCenter.removeObserver(this@TasksRepository)
                        }
                    }

                    // Any other notification is logged as an error
                    else -> {
                        // Unknown actions only log, and the observer stays registered.
                        MDLog.e(TAG, "Error invalid option value: $action")
                    }
                }
            }

        }
        // Add the observer for taking action accordingly.
        axon.responseUploader?.addObserverToAllNotifications(this, receiver)

        // The observer is added before sending so that early notifications are not missed; if
        // responseUploader is null, nothing is sent and the LiveData stays empty.
        if (null == taskResult)
            axon.responseUploader?.retrySendingResponse(uploadTask)
        else
            axon.responseUploader?.sendResponse(uploadTask, taskResult)

        return responseData
    }

    /**
     * Class for handling the states of the response Data. For example,
     * null response, or error response data without data.

     * @property availableTasks - A list of tasks to be sent to the user
     * *
     * @property fault - Fault received from the response
     */
    class TaskResponse(val availableTasks: List<Task>? = null, val fault: Fault? = null)

    /**
     * The single-argument constructors set exactly one field; a null consent from onObject leaves
     * both fields null.
     */
    class GetConsentDocumentResponse(val signedConsent: SignedConsentInfo?, val fault: Fault?) {
        constructor(signedConsent: SignedConsentInfo?) : this(signedConsent, null)

        constructor(fault: Fault) : this(null, fault)
    }

    /**
     * Class for handling the states of UploadResponse Data. For example,
     * null response, or error response data without data.

     * @property task - Task sent to upload
     * *
     * @property data - Data sent with the notification
     * *
     * @property fault - Fault received from the response
     */
    class TaskUploadResponse(val task: Task, val data: Map<*, *>?, val fault: Fault?, val status: UploadStatus) {
        constructor(task: Task, data: Map<*, *>?, status: UploadStatus) : this(task, data, null, status)

        constructor(task: Task, fault: Fault, status: UploadStatus) : this(task, null, fault, status)
    }

    /**
     * UPLOADED and FAILED are final; PREPARING covers both the prepare and the started
     * notifications.
     */
    enum class UploadStatus {
        PREPARING, UPLOADING, UPLOADED, FAILED
    }

    companion object {
        const val TAG = "TasksRepository"
    }
}
