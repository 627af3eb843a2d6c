/*
 * Broadcasts named events inside the app through LocalBroadcastManager and tracks which receivers
 * each observer object registered. Posting puts an optional payload under the "object" extra of an
 * Intent whose action is the event name. registerObserver both registers the receiver and records
 * it under its observer. That record lets removeObserver later unregister every receiver of that
 * observer in one call.
 */
package com.lorvirix.cortex.localnotifications;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

public class NotificationCenter {

    public Map<Object, List<BroadcastReceiver>> objectsHandlersMap;
    public Context context;

    public NotificationCenter(Application context) {
        this.context = context;
        objectsHandlersMap = new HashMap<>();
    }

    /**
     * Returns the instance held by Koin, which must already define a NotificationCenter.
     */
    public static NotificationCenter defaultCenter() {
        return KoinJavaComponent.get(NotificationCenter.class);
    }

    public void postNotification(String eventName, Serializable objectToSend) {
        Intent intent = new Intent(eventName);
        if (objectToSend != null) {
            intent.putExtra("object", objectToSend);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Works like postNotification but carries a Bundle payload under the same "object" extra.
     */
    public void postBundleNotification(String eventName, Bundle objectToSend) {
        Intent intent = new Intent(eventName);
        if (objectToSend != null) {
            intent.putExtra("object", objectToSend);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Each call appends to the observer's list, even when the receiver is already there.
     */
    public void registerObserver(Object observerObject, String eventName, BroadcastReceiver broadcastReceiver) throws IllegalArgumentException {
        if (observerObject == null || broadcastReceiver == null || eventName == null || eventName.isEmpty()) {
            throw new IllegalArgumentException("All the parameters must be not null. Event name should not be empty either.");
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter(eventName));
        if (!objectsHandlersMap.containsKey(observerObject)) {
            List<BroadcastReceiver> events = new LinkedList<>();
            events.add(broadcastReceiver);
            objectsHandlersMap.put(observerObject, events);
        } else {
            objectsHandlersMap.get(observerObject).add(broadcastReceiver);
        }
    }

    /**
     * Returns the removed receiver list, or null when the observer has nothing registered. Lookup
     * uses the observer's equals and hashCode.
     */
    public Object removeObserver(Object observerObject) {
        if (!objectsHandlersMap.containsKey(observerObject)) {
            return null;
        }
        for (BroadcastReceiver broadcastReceiver : objectsHandlersMap.get(observerObject)) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }

        return objectsHandlersMap.remove(observerObject);
    }
}
