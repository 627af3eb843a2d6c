package com.lorvirix.cortex.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.legacy.notifications.ListNotificationsCommand
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.primitives.ObjectId

import java.util.Collections

/**
 * Manages a collection of Notifications.
 */
class NotificationsManager(
        private val sessionInfo: SessionInfo,
        notificationCenter: NotificationCenter,
        private val listNotificationsCommand: ListNotificationsCommand,
        private val senderId: String) {

    companion object {
        const val TAG = "NotificationsManager"
    }

    /**
     * mutableSetOf keeps insertion order, and duplicates are dropped according to Notification's
     * own equality.
     */
    private val unnattendedNotifications = mutableSetOf<Notification>()

    init {
        //Register for logout notifications so we can clear local collections.
        notificationCenter.registerObserver(this, "kMDNotificationUserDidLogout",
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        unnattendedNotifications.clear()
                    }
                })
    }

    /**
     * Adds a given notification to the collection.
     *
     * @param notification The notification to add to the collection.
     */
    fun addNotification(notification: Notification) {
        this.unnattendedNotifications.add(notification)
    }

    /**
     * A read only collection of the current notifications.
     *
     * @return A Set<Notification> containing the current collection of notifications.
     */
    fun currentNotifications(): Set<Notification>? {
        // Returns a read-only view, not a copy. It reflects later fetches and removals, and
        // iterating it while the set changes can throw ConcurrentModificationException. It is
        // never null despite the nullable type.
        return Collections.unmodifiableSet(this.unnattendedNotifications)
    }

    /**
     * Fetches notifications using the listNotificationsCommand.
     *
     * @param parameters Any additional parameters to attach to the query on the server.
     * @param resultCallback Called with the result once the fetch is done.
     */
    fun fetchNotifications(parameters: APIParameters? = null,
                           resultCallback: ObjectsListCallback<Notification>? = null) {

        // Without a signed-in user nothing is fetched and resultCallback is never called.
        if (null == sessionInfo.currentUser?.id) {
            return
        }

        listNotificationsCommand.execute(parameters, object : ObjectsListCallback<Notification> {

            override fun call(list: List<Notification>?, hasMoreObjects: Boolean, fault: Fault?) {

                // On a fault or a null list, the current collection is left untouched.
                if (null != fault) {
                    Log.w(TAG, "Could not load notifications. Code : " + fault.code + " . Description: " + fault.description)
                } else if (null != list) {

                    // Replaces the whole collection with this page. hasMoreObjects is only passed
                    // on, and no further pages are fetched here.
                    setNotifications(list)
                }

                // Runs after setNotifications, so the caller already sees the updated collection.
                resultCallback?.call(list, hasMoreObjects, fault)
            }
        })
    }

    /**
     * Finds the notification with the given id.
     *
     * @param notificationId The id of the notification to find.
     * @return The notification with the given ID.
     */
    fun notificationWithId(notificationId: ObjectId): Notification? {

        return unnattendedNotifications.firstOrNull { notification -> notification.id == notificationId }
    }

    /**
     * Looks for all notifications with the combination of parameters supplied.
     *
     * @param type The type of the notification to find.
     * @param context The context of the notifications we're looking for.
     * @param contextId The id of the context instance.
     * @param optionalMetadataFilters Any metadata filters for the notifications we're looking for.
     *
     * @return All matching notifications with the given notificationType and context.
     */
    fun notificationsWithType(type: NotificationType, context: NotificationContext, contextId: ObjectId?,
                              optionalMetadataFilters: JsonObject?): Set<Notification> {

        // The context must always match, while a null contextId or a NotSpecified type drops that
        // condition. The result is a new set, unaffected by later changes.
        return unnattendedNotifications.filterTo(mutableSetOf(), { notification ->

            var matchesNotification = (notification.contextEnumerated == context)


            if (null != contextId) {
                matchesNotification = matchesNotification.and(notification.context.id == contextId)
            }

            if (type != NotificationType.NotSpecified) {
                matchesNotification = matchesNotification.and(notification.typeEnumerated == type)
            }

            // Every filter entry must equal the value under the same key in meta. Filters
            // {"status":"new"} match only notifications whose meta holds "status":"new"; a missing
            // key gives null and never matches. An empty filter object matches everything.
            if (null != optionalMetadataFilters) {
                val metaData = notification.meta
                for ((key, value) in optionalMetadataFilters.entrySet()) {
                    matchesNotification = matchesNotification.and(value == metaData.get(key))
                }
            }

            matchesNotification
        })
    }

    /**
     * Removes a given notification from the collection.
     *
     * @param notification The notification to remove.
     */
    fun removeNotification(notification: Notification) {

        unnattendedNotifications.remove(notification)
    }

    /**
     * Sets the NotificationsManager notification collection using a List of notification objects.
     * Will clear any current notifications.
     *
     * @param notifications A list of notifications to set in the collection.
     */
    fun setNotifications(notifications: List<Notification>) {

        // Duplicates in the list collapse into one entry.
        unnattendedNotifications.clear()
        unnattendedNotifications.addAll(notifications)
    }
}
