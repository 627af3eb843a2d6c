/*
 * Shows a form error message with a retry button and an optional cancel button, then returns the
 * user's choice to the calling activity and finishes. The caller supplies the message text and
 * whether cancel is shown through intent extras. When a study configuration is available, it
 * restyles both buttons and the message colour. The result code is always RESULT_OK, so the caller
 * must read the int under "extra_error_key" to tell retry (1) from cancel (3).
 */
package com.lorvirix.axon.flask.ui.error

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.extensions.disableScreenCapture
import com.lorvirix.axon.flask.ui.extensions.willRedirectToLaunchActivity
import com.lorvirix.axon.flask.ui.views.GradientFaderView
import org.koin.android.viewmodel.ext.android.viewModel

class FormErrorActivity : AppCompatActivity() {
    private val viewModel: ErrorViewModel by viewModel()

    /**
     * Stops the background fader's animation, if that view exists in the layout, before handing
     * back the choice and closing.
     */
    private fun setResultAndFinish(result: Int) {
        findViewById<GradientFaderView>(R.id.backgroundFader)?.stopImageLoadingAnimation()

        val intent = Intent()
        intent.putExtra("extra_error_key", result)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        disableScreenCapture()

        // Returns before setContentView when the helper redirects, so none of the view lookups
        // below run on a null layout.
        if (willRedirectToLaunchActivity(savedInstanceState)) {
            return
        }

        setContentView(R.layout.activity_form_server_error)

        // Without a study configuration, the buttons and message keep the styling from the layout.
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

            findViewById<TextView>(R.id.msgTextView).apply {
                setTextColor(it.colorPrimary)
            }
        }

        // Missing extras and a missing key both yield false, so the cancel button keeps its layout
        // visibility.
        val showCancel = intent?.extras?.getBoolean(
            "extra_error_show_cancel_key",
            false
        ) ?: false
        // msg is null when the intent has no extras, and the message view then shows no text.
        val msg = intent?.extras?.getString(
            "extra_form_error_msg",
            ""
        )
        if (showCancel) {
            findViewById<Button>(R.id.cancelButton).apply {
                visibility = Button.VISIBLE
            }
        }
        findViewById<TextView>(R.id.msgTextView).apply {
            text = msg
        }

        findViewById<Button>(R.id.retryButton).setOnClickListener {
            setResultAndFinish(1)
        }
        findViewById<Button>(R.id.cancelButton).setOnClickListener {
            setResultAndFinish(3)
        }
    }
}
