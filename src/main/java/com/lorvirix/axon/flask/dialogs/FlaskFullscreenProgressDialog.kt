/*
 * Shows a full-screen loading dialog with an optional title, a detail line, a frame animation and
 * a gradient background whose colors come from injected preferences. Title and detail are kept in
 * fields and written into the views by onCreate on first show; after that, updateProgressDetail
 * edits the detail view directly. The animation field is set in onCreate, and both show and
 * dismiss rely on it.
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
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.ui.views.GradientFaderView
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

import org.koin.core.KoinComponent
import org.koin.core.inject

class FlaskFullscreenProgressDialog(context: Context) : ProgressDialog(context, R.style.Theme_Whitelabel), KoinComponent {

    private val preferences: PatientAppPreferences by inject()
    private val studyRepository: StudyRepository by inject()

    var progressTitleText: String? = null
    var progressDetailText: String
    var progressDetail: TextView? = null
    var backgroundFader: GradientFaderView? = null
    lateinit var animation: AnimationDrawable

    init {
        isIndeterminate = true
        setCancelable(false)

        progressTitleText = context.getString(R.string.fullscreen_progress_dialog_title_text)
        progressDetailText = context.getString(R.string.fullscreen_progress_dialog_detail_text)
    }

    /**
     * Clearing the title only hides the title view if this runs before the first show, since
     * onCreate is what reads it; the fader calls do nothing until onCreate has set
     * backgroundFader, and onCreate then starts the fader itself.
     */
    fun createDetailOnly(detail: String, isCancelable: Boolean) {
        progressTitleText = null
        progressDetailText = detail
        setCancelable(isCancelable)
        backgroundFader?.setColors(preferences.themeColorGradientPrimary, preferences.themeColorGradientSecondary)
        backgroundFader?.startImageLoadingAnimation()
        show()
    }

    override fun dismiss() {
        super.dismiss()
        backgroundFader?.stopImageLoadingAnimation()
        animation.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fullscreen_flask_progress_dialog)

        // The status bar takes the study's dark primary color only when a study configuration
        // exists; otherwise the theme's color stays.
        studyRepository.getStudyConfiguration()?.let { study -> window?.statusBarColor = study.colorPrimaryDark }

        backgroundFader = findViewById(R.id.background_fader)
        backgroundFader?.setColors(preferences.themeColorGradientPrimary, preferences.themeColorGradientSecondary)
        backgroundFader?.startImageLoadingAnimation()

        val titleText = findViewById<TextView>(R.id.progress_title_text)
        if (progressTitleText == null) {
            titleText.visibility = View.GONE
        } else {
            titleText.text = progressTitleText
        }

        progressDetail = findViewById(R.id.progress_detail_text)
        progressDetail?.text = progressDetailText

        val animImage = findViewById<ImageView>(R.id.progress_animation)
        animImage.setBackgroundResource(R.drawable.flask_loader)
        animation = animImage.background as AnimationDrawable
    }

    override fun show() {
        // On the first call super.show runs onCreate, which assigns animation, so it must come
        // before start.
        super.show()
        animation.start()
    }

    /**
     * Updates the visible detail line in place; before onCreate, progressDetail is null and only
     * the stored text changes, which onCreate applies later.
     */
    fun updateProgressDetail(detail: String) {
        backgroundFader?.setColors(preferences.themeColorGradientPrimary, preferences.themeColorGradientSecondary)
        progressDetailText = detail
        progressDetail?.text = progressDetailText
    }
}
