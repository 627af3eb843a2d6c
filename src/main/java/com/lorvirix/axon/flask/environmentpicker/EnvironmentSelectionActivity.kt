/*
 * Hosts the environment and study selection flow, with a view model driving it through LiveData.
 * Fragment transactions emitted by the view model are applied by navigateToFragment. When a study
 * is emitted, the activity returns RESULT_OK with the study id, a base URL built from the view
 * model's url, the client key and the organization. A back press finishes the activity with the
 * BACK_PRESSED code instead.
 */
package com.lorvirix.axon.flask.environmentpicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.model.Study

class EnvironmentSelectionActivity : AppCompatActivity() {
    private lateinit var viewModel: EnvironmentSelectionViewModel
    private val TAG = EnvironmentSelectionActivity::class.java.name

    companion object {
        const val STUDY_EXTRA = "STUDY_EXTRA"
        const val BASE_URL_EXTRA = "BASE_URL_EXTRA"
        const val CLIENT_KEY_EXTRA = "CLIENT_KEY_EXTRA"
        const val ORGANIZATION_EXTRA = "ORGANIZATION_EXTRA"
        /**
         * This is a custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
         */
        const val BACK_PRESSED = 2
        const val REPLACE = "REPLACE"
        const val PUSH = "PUSH"
        const val ADD = "ADD"
    }

    /**
     * REPLACE first pops the top back-stack entry, so the new fragment takes its place in history.
     * PUSH stacks the new fragment on top. ADD swaps the fragment without recording a back-stack
     * entry. Any other action is only logged.
     */
    fun navigateToFragment(navigationTransaction: NavigationTransaction) {
        when (navigationTransaction.action) {
            REPLACE -> {
                supportFragmentManager.popBackStack()
                supportFragmentManager.beginTransaction().replace(R.id.host_fragment, navigationTransaction.fragment).addToBackStack(null).commit()
            }
            PUSH -> {
                supportFragmentManager.beginTransaction().replace(R.id.host_fragment, navigationTransaction.fragment).addToBackStack(null).commit()
            }
            ADD -> {
                supportFragmentManager.beginTransaction().replace(R.id.host_fragment, navigationTransaction.fragment).commit()
            }
            else -> {
                Log.e(TAG,"Unknown Fragment operation")
            }

        }
    }

    /**
     * Back finishes the whole activity rather than popping fragments off the back stack.
     */
    override fun onBackPressed() {
        setResult(BACK_PRESSED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.environment_selection_activity)
        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps view.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
        // Scoping the view model to this activity keeps it across configuration changes.
        viewModel = ViewModelProviders.of(this).get(EnvironmentSelectionViewModel::class.java)

        viewModel.getFragment().observe(this, Observer<NavigationTransaction> {
            it?.let { navigateToFragment(it) }
        })

        viewModel.study.observe(this, Observer<Study> {

            val returnIntent = Intent()
            // If the emitted study is null, the extra is set to null.
            returnIntent.putExtra(STUDY_EXTRA, it?.id)
            val baseUrl = String.format("https://%s.platform.example", viewModel.baseUrl.url)

            returnIntent.putExtra(BASE_URL_EXTRA,baseUrl)
            returnIntent.putExtra(CLIENT_KEY_EXTRA, viewModel.clientKey)
            returnIntent.putExtra(ORGANIZATION_EXTRA, viewModel.organization)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()


        })


    }
}
