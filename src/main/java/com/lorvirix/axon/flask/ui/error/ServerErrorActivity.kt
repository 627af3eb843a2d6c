/*
 * Holds the user on a server error screen until they retry, confirm a cancel, or the network
 * returns, then reports the choice to the caller. The caller's extras carry an optional serialized
 * TaskResult, a show-cancel flag and an error source. All of these are echoed back with a result
 * code under "extra_error_key". The ViewModel's connectivity LiveData drives an automatic retry,
 * and button and message labels are reloaded in the preferred locale on every resume.
 */
package com.lorvirix.axon.flask.ui.error

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.extensions.disableScreenCapture
import com.lorvirix.axon.flask.ui.extensions.willRedirectToLaunchActivity
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel
import org.researchstack.backbone.result.TaskResult

class ServerErrorActivity : AppCompatActivity() {
    private val viewModel: ErrorViewModel by viewModel()
    private val preferences: PatientAppPreferences by inject()

    override fun onBackPressed() {
        // prevent the user from backing out of this Activity.
    }

    /**
     * Always sets RESULT_OK; the caller tells retry (1) from cancel (3) by the extra. It also gets
     * its error source back, which defaults to 10000 when none was supplied.
     */
    private fun setResultAndFinish(
        result: Int,
        taskResult: TaskResult?
    ) {
        val intent = Intent()
        intent.putExtra("extra_error_key", result)
        intent.putExtra(
            "extras_server_error_source",
            getIntent().getIntExtra("extras_server_error_source", 10000)
        )
        // The task result is attached only when one was passed in, so a retry without one returns
        // just the code and source.
        if (taskResult != null) {
            intent.putExtra("TaskActivity.ExtraTaskResult", taskResult)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Cancelling needs confirmation: only the positive button finishes with code 3, while the
     * negative button sets no result and leaves the screen open.
     */
    private fun showCancelNotificationDialog(taskResult: TaskResult?) {
        MaterialDialog.Builder(this)
            .title(R.string.cancel_confirmation_dialog_title)
            .content(R.string.main_no_network)
            .theme(Theme.LIGHT)
            .positiveColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .negativeColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .negativeText(R.string.cancel_button_text)
            .positiveText(R.string.okay_button_text)
            .onPositive { _, _ ->
                setResultAndFinish(3, taskResult)
            }
            .build()
            .show()
    }

    /**
     * Reads the preferred locale on each call, so a locale change takes effect on the next resume.
     * The safe calls skip views that are not in the current layout.
     */
    private fun updateStringsToPreferredLocale() {
        findViewById<TextView>(R.id.msgTextView)?.text = this.getLocalizedString(
            preferences.preferredLocale,
            R.string.contact_server_error
        )
        findViewById<Button>(R.id.retryButton)?.text =
            this.getLocalizedString(preferences.preferredLocale, R.string.retry_button_text)
        findViewById<Button>(R.id.cancelButton)?.text =
            this.getLocalizedString(preferences.preferredLocale, R.string.cancel_button_text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        disableScreenCapture()

        // onResume still runs after this early return, and the locale update there relies on safe
        // calls to tolerate the missing layout.
        if (willRedirectToLaunchActivity(savedInstanceState)) {
            return
        }

        setContentView(R.layout.activity_contact_server_error)

        viewModel.getStudyConfiguration()?.let {
            findViewById<Button>(R.id.retryButton).apply {
                background = it.whiteButtonDrawable
            }
            findViewById<Button>(R.id.retryButton).apply {
                setTextColor(it.whiteButtonTextColorStateList)
            }

            findViewById<Button>(R.id.cancelButton).apply {
                background = it.lightBlueButtonDrawable
            }
            findViewById<Button>(R.id.cancelButton).apply {
                setTextColor(it.whiteToSecondaryColorStateList)
            }
        }

        // Once the network is back, retry automatically with the pending task result.
        observe(viewModel.getNetworkAvailable()) { isAvailable ->
            if (isAvailable) {
                // Auto-retry fires only when the caller passed a task result; if none was passed,
                // a returning connection leaves the screen up. Because the ViewModel posts the
                // current state when it is created, an already connected device finishes with code
                // 1 almost immediately.
                intent.extras?.getSerializable("TaskActivity.ExtraTaskResult")?.let { serializable ->
                    setResultAndFinish(1, serializable as TaskResult)
                }
            }
        }

        val showCancel = intent?.extras?.getBoolean(
            "extra_error_show_cancel_key",
            false
        ) ?: false
        // Cancel is shown only when a task result exists and the flag is true; for example, a true
        // flag with no result keeps it hidden.
        val serializable = intent?.extras?.getSerializable("TaskActivity.ExtraTaskResult")
        var taskResult: TaskResult? = null
        serializable?.let {
            taskResult = it as TaskResult
            if (showCancel) {
                findViewById<Button>(R.id.cancelButton).apply {
                    visibility = Button.VISIBLE
                }
            }
        }

        // Retry returns code 1 with whatever task result was received, which may be null.
        findViewById<Button>(R.id.retryButton).setOnClickListener {
            setResultAndFinish(1, taskResult)
        }
        // Cancel does not finish directly; it opens the confirmation dialog, which carries the
        // same task result.
        findViewById<Button>(R.id.cancelButton).setOnClickListener {
            showCancelNotificationDialog(taskResult)
        }
    }

    /**
     * Refreshing labels here rather than only in onCreate picks up a locale chosen while this
     * screen was in the background.
     */
    override fun onResume() {
        super.onResume()
        updateStringsToPreferredLocale()
    }
}
