/*
 * Provides a loading dialog with an optional title, detail text, a frame animation and a gradient
 * fader, built from the flask_progress_dialog layout. Text fields are read by onCreate on first
 * show, and views are looked up lazily after setContentView. The animation starts on show and
 * stops on dismiss, which onStop also triggers.
 */
package com.lorvirix.axon.flask.dialogs

import android.app.ProgressDialog
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.views.GradientFaderView

class FlaskProgressDialog(
    context: Context,
    theme: Int
) : ProgressDialog(context, theme) {

    constructor(context: Context) : this(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

    companion object {
        // Both factories produce an indeterminate, non-cancelable dialog with the same fullscreen
        // theme, because the one-argument constructor already passes that theme.
        fun dialog(context: Context): FlaskProgressDialog {
            val model = FlaskProgressDialog(context)
            model.isIndeterminate = true
            model.setCancelable(false)
            return model
        }
        fun fullScreenDialog(context: Context): FlaskProgressDialog {
            val model = FlaskProgressDialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            model.isIndeterminate = true
            model.setCancelable(false)
            return model
        }
    }

    var progressTitleText: String? = null
    var progressDetailText: String = context.getString(R.string.loading_screen_message_default)
    /**
     * Null until onCreate, so show and dismiss before creation skip the animation call.
     */
    var animation: AnimationDrawable? = null
    /**
     * Each view is found on first access and then cached, so these must not be touched before
     * setContentView in onCreate.
     */
    private val progressTitle by lazy { findViewById<TextView>(R.id.progress_title_text) }
    private val progressDetail by lazy { findViewById<TextView>(R.id.progress_detail_text) }
    private val progressImage by lazy { findViewById<ImageView>(R.id.progress_animation) }
    private val backgroundFader by lazy { findViewById<GradientFaderView>(R.id.background_fader) }

    fun createDetailOnly(detail: String, isCancelable: Boolean) {
        progressTitleText = null
        progressDetailText = detail
        setCancelable(isCancelable)
        // Touching outside the dialog dismisses it only when isCancelable is true, matching the
        // back-key behavior.
        setCanceledOnTouchOutside(isCancelable)
        show()
    }

    override fun dismiss() {
        super.dismiss()
        animation?.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.flask_progress_dialog)

        if (progressTitleText == null) {
            progressTitle.visibility = View.GONE
        } else {
            progressTitle.text = progressTitleText
        }

        progressDetail.text = progressDetailText

        progressImage.setBackgroundResource(R.drawable.flask_loader)
        animation = progressImage.background as AnimationDrawable

        backgroundFader.startImageLoadingAnimation()
    }

    // Dismiss the dialog whenever it stops, so the animation does not keep running
    override fun onStop() {
        super.onStop()
        dismiss()
    }

    override fun show() {
        // The first super.show runs onCreate, which assigns animation before it is started.
        super.show()
        animation?.start()
    }

}
