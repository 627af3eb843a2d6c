/*
 * Extension functions for AppCompatActivity that secure the window, show the activity over the
 * lock screen and restart the app from its launcher entry. willRedirectToLaunchActivity is meant
 * to be called early in onCreate. When the activity is recreated from saved state but the shared
 * Axon instance has no task manager, it restarts the launch activity and returns true, so the
 * caller can skip its own setup.
 */
package com.lorvirix.axon.flask.ui.extensions

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.lorvirix.axon.Axon
import com.lorvirix.axon.MDAxon

/**
 * Marks the window as secure so its content can't be captured or recorded.
 */
fun AppCompatActivity.disableScreenCapture() {
    println("*** BuildConfig.USE_SECURE_FLAG: true")
    window.setFlags(
        WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE
    )
}

fun AppCompatActivity.redirectToLaunchActivity() {
    // NEW_TASK together with CLEAR_TASK clears the existing back stack, so the launch activity
    // starts in a fresh task.
    val i = packageManager
        .getLaunchIntentForPackage(packageName)
    i?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TASK)
    startActivity(i)
    finish()
}

fun AppCompatActivity.showOnPhoneScreenLocked() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        val keyguardManager = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.requestDismissKeyguard(this, null)
    } else {
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
    }
}

fun AppCompatActivity.willRedirectToLaunchActivity(savedInstanceState: Bundle?): Boolean {
    // A null bundle means a first launch, which never redirects.
    if (savedInstanceState != null) {
        val axon: MDAxon = Axon.sharedInstance()

        val taskRunning = axon.taskManager != null

        if (!taskRunning) {
            redirectToLaunchActivity()
            return true
        }
    }
    return false
}
