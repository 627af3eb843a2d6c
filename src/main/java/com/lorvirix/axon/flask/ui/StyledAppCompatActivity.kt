package com.lorvirix.axon.flask.ui

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.ui.extensions.disableScreenCapture
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.toLocale
import com.lorvirix.axon.flask.utils.wrap
import com.prolificinteractive.parallaxpager.ParallaxContextWrapper
import org.koin.android.ext.android.inject

/**
 * Base activity that applies the preferred locale and styles the status bar and action bar
 * with the current study's colors.
 */
open class StyledAppCompatActivity : AppCompatActivity() {

    private val studyRepository: StudyRepository by inject()
    private val preferences: PatientAppPreferences by inject()

    //Applies the preferred locale, if any, to the base context
    override fun attachBaseContext(newBase: Context) {
        MDLog.d("***", "attachBaseContext: ${preferences.preferredLocale}")
        // With no preferred locale, the incoming context is attached unwrapped.
        preferences.preferredLocale?.apply {
            val locale = this.toLocale()
            // Re-wrapping keeps a ParallaxContextWrapper as the outermost context, which the
            // locale wrapper alone would hide.
            if (newBase is ParallaxContextWrapper) {
                super.attachBaseContext(ParallaxContextWrapper(ContextWrapper(newBase).wrap(locale)))
            } else {
                super.attachBaseContext(ContextWrapper(newBase).wrap(locale))
            }
        } ?: run {
            super.attachBaseContext(newBase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applies to every activity extending this one.
        disableScreenCapture()
        //Tint the status bar and action bar with the study colors
        val studyConfiguration = studyRepository.getStudyConfiguration()
        // Without a study configuration the theme's own bar colors stay.
        studyConfiguration?.apply {
            // statusBarColor and navigationBarColor exist only from API 21; older devices still
            // get the action bar color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // statusBarColor takes effect only while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set;
                // the flag is cleared only when both the study's dark color and the navigation bar
                // are black.
                if (colorPrimaryDark == Color.BLACK) {
                    if (window.navigationBarColor == Color.BLACK) { //Black at the bottom and black at the top
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    } else { //Not black at the bottom and black at the top
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    }
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                }
                window.statusBarColor = colorPrimaryDark
            }
            // supportActionBar is null when no action bar exists yet, leaving nothing to tint.
            supportActionBar?.setBackgroundDrawable(ColorDrawable(colorPrimary))
        }
    }
}
