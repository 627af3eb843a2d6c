/*
 * Subclasses NotificationCenter without changes, so it is built from an Application.
 */
package com.lorvirix.cortex.di

import android.app.Application
import com.lorvirix.cortex.localnotifications.NotificationCenter

class InternalNotificationCenter(context: Application) : NotificationCenter(context)
