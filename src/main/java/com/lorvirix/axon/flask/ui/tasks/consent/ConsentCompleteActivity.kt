/*
 * Shows the screen for a finished consent task, with a titled toolbar tinted by the study's
 * primary color when the repository has a configuration.
 */
package com.lorvirix.axon.flask.ui.tasks.consent

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import org.koin.android.ext.android.inject

class ConsentCompleteActivity : StyledAppCompatActivity() {

    private val repository: StudyRepository by inject()

    override fun onBackPressed() {
        // Back counts as completion, so the caller gets RESULT_OK, the same result the fragment's
        // skip button returns.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent_complete)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let {
            it.setTitle(R.string.consent_complete_toolbar_title)
            // With no study configuration the toolbar keeps its themed background.
            repository.getStudyConfiguration()?.let { studyConfig ->
                it.setBackgroundDrawable(ColorDrawable(studyConfig.colorPrimary))
            }
        }
    }
}
