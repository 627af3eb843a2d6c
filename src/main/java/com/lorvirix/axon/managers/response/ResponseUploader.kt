/*
 * Declares how task results are sent and resent, how the upload state of each task is queried, and
 * how observers subscribe to upload notifications.
 */
package com.lorvirix.axon.managers.response

import android.content.BroadcastReceiver
import com.lorvirix.axon.model.task.Task
import org.researchstack.backbone.result.TaskResult

interface ResponseUploader {

    fun sendResponse(task: Task, taskResult: TaskResult)

    fun retrySendingResponse(task: Task)

    fun hasFailedResponse(task: Task): Boolean

    fun isUploading(task: Task): Boolean

    fun addObserverToAllNotifications(observer: Any?, handler: BroadcastReceiver?)

    fun getConsentDocumentsPathForCurrentUser(): String?

    companion object {
        // Names of the broadcast notifications for each stage of sending a task response:
        // preparing, started, completed, failed and progress.
        const val NotificationPreparingToSendResponseToTask = "kPrepareTaskResponseNotification"
        const val NotificationStartedToSendResponseToTask =
            "kStartedToSendResponseToTaskNotification"
        const val NotificationCompletedSendResponseToTask =
            "kCompletedResponseToTaskNotification"
        const val NotificationFailedToSendResponseToTask =
            "kFailedToSendResponseToTaskNotification"
        const val NotificationProgressSendResponseToTask =
            "kProgressToTaskResponseNotification"
    }

}
