/*
 * Shows a non-cancelable upload progress dialog whose spinner, title and rounded background take
 * their colors from the study configuration. The only way to build it is the dialog factory.
 * onCreate inflates the layout, tints the spinner in one of two ways depending on API level,
 * colors the title and background, and then sets the localized title. onLocaleChanged re-applies
 * the title while the dialog is shown, and onStop dismisses it.
 */
package com.lorvirix.axon.flask.dialogs

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import org.koin.core.KoinComponent
import org.koin.core.inject

class FlaskUploadProgressDialog private constructor(context: Context) : ProgressDialog(context), KoinComponent
{
    private val studyRepository by inject<StudyRepository>()
    private val preferences by inject<PatientAppPreferences>()

    companion object
    {
        // The constructor is private, so this is the single entry point. Because the dialog is not
        // cancelable, back presses and outside touches do not close it and the caller must dismiss
        // it.
        fun dialog(context: Activity): FlaskUploadProgressDialog
        {
            val dialog = FlaskUploadProgressDialog(context)
            dialog.setCancelable(false)
            return dialog
        }
    }

    private fun updateStringsFromLocale()
    {
        // The lookup is nullable, so if the title view is not present the text update is simply
        // skipped.
        val title = findViewById<TextView?>(R.id.progressTitleTextView)
        title?.text = context.getLocalizedString(preferences.preferredLocale, R.string.progress_title_upload)
    }

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?)
    {
        setContentView(R.layout.flask_upload_progress_dialog)
        // The window background is made transparent so that only the rounded progressContainer
        // shape is visible behind the content.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Below Lollipop the drawable is wrapped with DrawableCompat, tinted and then unwrapped
        // and assigned back. From Lollipop on, a color filter is applied to the drawable directly.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            val wrapDrawable = DrawableCompat.wrap(progressBar.indeterminateDrawable)
            // If getStudyConfiguration returns null, no tint is applied, but the drawable is still
            // wrapped, unwrapped and reassigned.
            studyRepository.getStudyConfiguration()?.let {
                DrawableCompat.setTint(wrapDrawable, it.getContrastColor(it.colorSecondary))
            }
            progressBar.indeterminateDrawable = DrawableCompat.unwrap(wrapDrawable)
        }
        else
        {
            studyRepository.getStudyConfiguration()?.let {
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                // SRC_IN keeps the drawable's shape and alpha but replaces its color with the
                // contrast color.
                progressBar.indeterminateDrawable.setColorFilter(it.getContrastColor(it.colorSecondary), PorterDuff.Mode.SRC_IN)
            }
        }

        studyRepository.getStudyConfiguration()?.let {
            findViewById<TextView>(R.id.progressTitleTextView).setTextColor(it.getContrastColor(it.colorPrimary))
        }

        // progress bar background corners
        val radius = AppUtils.convertDpToPixel(8f, context)
        // cornerRadii takes eight values, an x and y radius for each of the four corners, so eight
        // equal values give uniform 8dp rounding.
        val gradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        }
        // Without a study configuration the shape has no color set.
        studyRepository.getStudyConfiguration()?.let {
            gradientDrawable.setColor(it.colorSecondary)
        }
        findViewById<LinearLayout>(R.id.progressContainer).background = gradientDrawable

        // This runs last, once the layout is inflated and the title view can be found.
        updateStringsFromLocale()
    }

    fun onLocaleChanged() = updateStringsFromLocale()

    override fun onStop()
    {
        super.onStop()
        dismiss()
    }

    // endregion
}
