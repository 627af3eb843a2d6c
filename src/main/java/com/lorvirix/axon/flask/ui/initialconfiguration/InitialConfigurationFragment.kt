/*
 * Runs the startup configuration screen. It shows a gradient background and a retry button, then
 * turns one-shot events from InitialConfigurationViewModel into actions: navigating to language
 * selection, verification, intro, welcome, login or the main screen, opening the environment
 * picker, or restarting or finishing the activity. Both view models are taken from the hosting
 * activity's store, so other fragments of that activity share the same instances. All observers
 * are registered in onCreate, and only then is viewModel.onCreate() called. The picker's result
 * comes back through onActivityResult and is passed on to the view model.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.EnvironmentSelectionActivity
import com.lorvirix.axon.flask.ui.nav.NavViewModel
import com.lorvirix.axon.flask.ui.views.GradientFaderView
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.koin.android.ext.android.getKoin
import org.koin.android.viewmodel.ext.android.getSharedViewModel

class InitialConfigurationFragment : Fragment() {

    /**
     * Created lazily on first access, from the activity's view-model store, so its state outlives
     * this fragment's view.
     */
    private val viewModel: InitialConfigurationViewModel by lazy { getSharedViewModel<InitialConfigurationViewModel>(from = { activity as ViewModelStoreOwner }) }
    private val navViewModel: NavViewModel by lazy { getSharedViewModel<NavViewModel>(from = { activity as ViewModelStoreOwner }) }

    private val preferences: PatientAppPreferences by lazy { getKoin().rootScope.get<PatientAppPreferences>() }

    private companion object {
        /**
         * Request code that lets onActivityResult tell the picker's result apart from other
         * activity results.
         */
        const val ENVIRONMENT_PICKER = 1001
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_initial_configuration, parent, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        updateStringsFromLocale()

        (viewModel.studyConfiguration)?.let {
            // Colours are applied only when a study configuration exists; otherwise the view keeps
            // its own defaults.
            requireView().findViewById<GradientFaderView>(R.id.backgroundFader).setColors(it.gradientPrincipal, it.gradientSecondary)
        }
        if (preferences.isBackgroundFaderAnimationEnabled) {
            requireView().findViewById<GradientFaderView>(R.id.backgroundFader).startImageLoadingAnimation()
        }

        // The button is hidden before retrying and only reappears when an error event reaches
        // showRetryWithMessage.
        requireView().findViewById<Button>(R.id.retryButton).setOnClickListener {
            hideRetry()
            viewModel.retry()
        }

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Applies the colours again so that a configuration that was null when the view was created is
     * picked up on return.
     */
    override fun onResume() {
        super.onResume()
        (viewModel.studyConfiguration)?.let {
            requireView().findViewById<GradientFaderView>(R.id.backgroundFader).setColors(it.gradientPrincipal, it.gradientSecondary)
        }
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ENVIRONMENT_PICKER) {
            when {
                // A successful result with no Intent data falls through to restartFlow, the same
                // as a cancel or any other result code.
                resultCode == Activity.RESULT_OK && data != null -> viewModel.retrieveAndSaveEnvironmentPickerConfig(data)
                // The picker's own back-press code is passed on so the hosting activity handles
                // back as if the user pressed it here.
                resultCode == EnvironmentSelectionActivity.BACK_PRESSED -> requireActivity().onBackPressed()
                else -> viewModel.restartFlow()
            }
        }
    }

    private fun hideRetry() {
        requireView().findViewById<Button>(R.id.retryButton).visibility = View.GONE
    }

    private fun showRetry() {
        requireView().findViewById<Button>(R.id.retryButton).visibility = View.VISIBLE
    }

    private fun showRetryWithMessage(message: String) {
        // Hides the shared progress indicator so it does not stay on screen over the error
        // message.
        navViewModel.hideProgress()
        requireView().findViewById<TextView>(R.id.messageView).text = message
        showRetry()
    }

    private fun launchWelcome() {
        findNavController().navigate(R.id.action_initialConfigurationFragment_to_welcomeFragment)
    }

    private fun launchLogin() {
        findNavController().navigate(R.id.action_initialConfigurationFragment_to_loginFragment)
    }

    private fun updateStringsFromLocale() {
        // Uses the locale from preferences instead of the device locale, so the label follows the
        // app's language choice.
        requireView().findViewById<Button>(R.id.retryButton).text = context?.getLocalizedString(preferences.preferredLocale, R.string.retry_button_text)
    }

    private var redirectingToMainActivityTab = R.string.tab_item_tasks_title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Closing the initial flow ends the whole hosting activity, not just this fragment.
        observe(viewModel.closeInitialFlow) {
            requireActivity().finish()
        }
        observe(viewModel.error) { showRetryWithMessage(it) }

        // Observed only to keep the mediators active; their values are not used here
        observe(viewModel.studyMediator) { }
        observe(viewModel.resourcesMediator) { }
        observe(viewModel.assetsMediator) { }
        observe(viewModel.configStateMediator) { }


        observe(viewModel.launchEnvPicker) {
            val intent = Intent(activity, EnvironmentSelectionActivity::class.java)
            // The result returns to onActivityResult under ENVIRONMENT_PICKER.
            startActivityForResult(intent, ENVIRONMENT_PICKER)
        }
        observe(viewModel.launchLanguageSelection) {
            findNavController().navigate(R.id.action_initialConfigurationFragment_to_languageSelectionFragment)
        }
        observe(viewModel.launchVerification) {
            findNavController().navigate(R.id.action_initialConfigurationFragment_to_verificationFragment)
        }
        observe(viewModel.launchIntro) {
            findNavController().navigate(R.id.action_initialConfigurationFragment_to_introFragment)
        }
        observe(viewModel.launchWelcome) {
            launchWelcome()
        }
        observe(viewModel.launchLogin) {
            launchLogin()
        }
        observe(viewModel.restartActivity) {
            // Starts a new task with the current activity's component, clearing the existing task
            // so the flow starts again.
            startActivity(Intent.makeRestartActivityTask(requireActivity().intent.component))
        }
        observe(viewModel.joinStudy) {
            // popUpTo with inclusive true also removes this fragment from the back stack, so Back
            // from the main screen does not return to configuration.
            findNavController().navigate(R.id.action_initialConfigurationFragment_to_MainFragment,null,NavOptions.Builder().setPopUpTo(R.id.initialConfigurationFragment,true).build())
        }

        // Called last, after every observer above has been registered.
        viewModel.onCreate()
    }
}
