/*
 * Runs the login screen: it reads the username, password and optional token fields, passes them to
 * LoginViewModel, and reacts to the streams it subscribes to in addObservers by navigating,
 * showing toasts or dialogs, or filling fields. The shared NavViewModel handles the progress
 * indicator and relaunching initial configuration, and InitialConfigurationViewModel is told when
 * login is cancelled. PatientAppPreferences holds the stored email, the fingerprint choice and the
 * onboarding and logged-in flags. onCreate registers the back handler, onViewCreated wires the
 * view in a fixed order, and the other lifecycle callbacks forward to the view model. A bottom
 * sheet for password reset pushes the login container up as it slides.
 */
package com.lorvirix.axon.flask.ui.login

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputEditText
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.error.ServerErrorActivity
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationViewModel
import com.lorvirix.axon.flask.ui.nav.NavViewModel
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.cortex.model.Fault
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.fragment_login.view.*

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.android.viewmodel.ext.android.viewModel

class LoginFragment : Fragment() {

    /**
     * Scoped to this fragment by Koin, unlike the two view models below, which come from the host
     * activity's scope so the activity sees the same instances.
     */
    internal val viewModel: LoginViewModel by viewModel()

    private val navViewModel: NavViewModel by sharedViewModel()

    private val initialConfigurationViewModel: InitialConfigurationViewModel by sharedViewModel()

    private val preferences: PatientAppPreferences by inject()

    /**
     * Lazy because requireView only works once the view exists; its first use is in addListeners
     * during onViewCreated.
     */
    private val bottomSheetBehavior: BottomSheetBehavior<View> by lazy {
        BottomSheetBehavior.from(requireView().resetContainer)
    }

    /**
     * Built once on the first tap, so the button colours come from studyConfiguration as it is at
     * that moment.
     */
    private val changeUserConfirmationDialog: MaterialDialog by lazy {
        buildChangeUserConfirmationDialog()
    }

    private val fingerprintDialog: MaterialDialog by lazy {
        buildProgressDialog()
    }

    /**
     * Every result reaches the view model, including request code 23 from
     * launchServerErrorNotification.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        viewModel.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is tied to this fragment's lifecycle and always reports the cancel first.
        // If the user has never logged in and there is an entry to pop, the app stays open; in
        // every other case the activity finishes, even when the back stack is not empty.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            initialConfigurationViewModel.loginCanceled()
            if (!preferences.hasBeenLoggedIn && findNavController().popBackStack()) {
                return@addCallback
            }
            requireActivity().finish()
        }
        viewModel.onCreate()
    }

    /**
     * The cloned inflater applies the white edit-text theme to this layout only; with a null root,
     * the container's layout params are not applied.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater
            .cloneInContext(ContextThemeWrapper(requireActivity(), R.style.Theme_Whitelabel_WhiteEditText))
            .inflate(R.layout.fragment_login, null, false)

    override fun onDestroy() {
        viewModel.onDestroy()
        fingerprintDialog.dismiss()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The progress indicator stays up when a logged-in user resumes, because login handling is
        // still under way.
        if (!viewModel.isUserLoggedIn()) {
            navViewModel.hideProgress()
        }

        // set focus on username if it's not preset
        if (preferences.email.isNullOrEmpty()) {
            // The safe call does nothing if the layout has no userName view.
            requireView().findViewById<TextInputEditText>(R.id.userName)?.requestFocus()
        } else {
            requireView().findViewById<TextInputEditText>(R.id.userName)?.setText(preferences.email)
        }

        viewModel.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupView must run before addListeners, because onSlide reads changeUserButton's
        // visibility, which setupView sets to GONE.
        setupView()
        addListeners()
        addObservers()
        loadOrgLogo()
    }

    private fun addListeners() {
        requireView().loginButton.setOnClickListener {
            // Username and token are trimmed, but the password is sent as typed, so leading or
            // trailing spaces count.
            viewModel.login(requireView().userName.text.toString().trim(),
                    requireView().userPassword.text.toString(),
                    requireView().userToken.text.toString().trim())
        }

        requireView().changeUserButton.setOnClickListener {
            changeUserConfirmationDialog.show()
        }

        requireView().forgotPasswordButton.setOnClickListener {
            viewModel.forgotPassword(requireView().recoveryEmail.text.toString().trim())
        }

        requireView().forgotPasswordTextView.setOnClickListener {
            // The peek height is set to the header text's height, so only the header shows when
            // collapsed. Collapsed goes to expanded; every other state, such as dragging or
            // settling, goes to collapsed.
            bottomSheetBehavior.run {
                // Calculate the peek height of the bottom sheet header.
                bottomSheetBehavior.peekHeight = requireView().forgotPasswordTextView.height
                // Force a new layout pass
                requireView().forgotPasswordTextView.requestLayout()
                if (this.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        }

        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // The button that is currently visible sets the slide distance.
                val animationButton = if (requireView().changeUserButton.visibility == View.VISIBLE) requireView().changeUserButton
                else requireView().loginButton

                val layoutParams = animationButton.layoutParams as ViewGroup.MarginLayoutParams
                val loginContainer = requireView().loginContainer
                // The container moves up in step with the sheet: at offset 1 with a button bottom
                // of 800 and a margin of 16, translationY is -816; at offset 0 it is back to 0.
                loginContainer.translationY = -slideOffset * (animationButton.bottom + layoutParams.bottomMargin)
            }
        })
    }

    private fun addObservers() {
        observe(viewModel.populateEmail) { populateEmail(it) }
        // Both launchMain and study lead to the same navigation, so either event leaves the login
        // screen.
        observe(viewModel.launchMain) { launchMain() }
        observe(viewModel.study) { launchMain() }
        observe(viewModel.studyDownloadFault) { onStudyDownloadFault() }
        observe(viewModel.progressText) { navViewModel.showProgress(it) }
        observe(viewModel.fault) { showFault(it) }
        observe(viewModel.decryptedPassword) { fingerprintAuthSuccess(it) }
        observe(viewModel.authenticationFailed) { fingerprintAuthFailed(it) }
        observe(viewModel.userNameError) { showUsernameError() }
        observe(viewModel.passwordError) { showPasswordError() }
        observe(viewModel.verificationToken) { showVerificationToken() }
        observe(viewModel.showFingerPrintOption) { showFingerprintOption(it) }
        observe(viewModel.showFingerPrintDialog) { fingerprintDialog.show() }
        observe(viewModel.resetPasswordSuccess) { resetPasswordSuccess() }
        observe(viewModel.loginSuccess) { loginSuccess() }
        observe(viewModel.cancelLogin) { requireActivity().finish() }
        observe(viewModel.showChangeUser) { showChangeUser() }
        observe(viewModel.updateStatusBar) { updateStatusBar(it) }
    }

    /**
     * Confirming clears the user through the view model, then relaunches initial configuration;
     * cancelling does nothing.
     */
    private fun buildChangeUserConfirmationDialog(): MaterialDialog {
        return MaterialDialog.Builder(requireContext())
                .title(resources.getString(R.string.login_change_user_confirm_title))
                .content(resources.getString(R.string.login_change_user_confirm_text))
                .theme(Theme.LIGHT)
                .positiveColor(viewModel.studyConfiguration.colorPrimary)
                .negativeColor(viewModel.studyConfiguration.colorPrimary)
                .negativeText(resources.getString(R.string.login_change_user_confirm_negative))
                .positiveText(resources.getString(R.string.login_change_user_confirm_positive))
                .onPositive { _, _ ->
                    viewModel.changeUser()
                    launchEntryPoint()
                }
                .build()
    }

    private fun buildProgressDialog(): MaterialDialog {
        return MaterialDialog.Builder(requireContext())
                .customView(R.layout.dialog_fingerprint, false)
                .positiveText(R.string.cancel_button_text)
                .onPositive { _, _ ->
                    viewModel.cancelFingerPrintHelper()
                    requireView().userPassword.requestFocus()
                }
                .build()
                .apply {
                    // The title is filled in after build, using the custom view and the current
                    // study name.
                    customView?.findViewById<TextView>(R.id.dialog_fingerprint_title)?.text = getString(R.string.login_fingerprint_dialog_title, preferences.currentStudyName)
                }
    }

    private fun fingerprintAuthFailed(error: String) {
        Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
    }

    private fun fingerprintAuthSuccess(password: String) {
        // The decrypted password goes into the field that loginSuccess later reads for
        // saveEncryptedPassword.
        requireView().userPassword.setText(password)
    }

    private fun launchEntryPoint() = navViewModel.relaunchInitialConfiguration()

    private fun launchMain() {
        // The flag is set before navigating; the pop-up rule removes loginFragment, inclusive, so
        // back from the main screen does not return here.
        preferences.isOnboardingDone = true
        findNavController().navigate(
                R.id.action_loginFragment_to_MainFragment,
                null,
                NavOptions.Builder().setPopUpTo(R.id.loginFragment, true).build())
    }

    private fun launchServerErrorNotification() {
        val intent = Intent(requireContext(), ServerErrorActivity::class.java)
        // The extra asks the error screen for a cancel option, and its result comes back through
        // onActivityResult with request code 23.
        intent.putExtra("extra_error_show_cancel_key", true)
        startActivityForResult(intent, 23)
    }

    private fun loadOrgLogo() {
        val context = requireContext()

        val file = AppUtils.getLocalOrgLogo(context)
        // Uses the organisation logo saved on the device if there is one, otherwise the bundled
        // logo.
        if (file.exists()) {
            Picasso.with(context).load(file).into(requireView().logoImage)
        } else {
            Picasso.with(context).load(R.drawable.logo_lorvirix_white_padded).into(requireView().logoImage)
        }
    }

    private fun loginSuccess() {
        // Picasso drops its cached copy of the local thumbnail, so the next load reads the file
        // again.
        Picasso.with(requireContext()).invalidate(AppUtils.getLocalThumbnailFile(requireContext()))

        // Below API 23 nothing is saved and the fingerprint dialog is not dismissed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            viewModel.saveEncryptedPassword(requireView().userPassword.text.toString(),
                    requireView().fingerprintSwitch.isChecked)
            fingerprintDialog.dismiss()
        }
    }

    private fun onStudyDownloadFault() {
        navViewModel.hideProgress()
        launchServerErrorNotification()
    }

    private fun populateEmail(email: String) {
        requireView().userName.setText(email)
    }

    private fun resetPasswordSuccess() {
        // The sheet is collapsed before the snackbar shows, and the snackbar is anchored to the
        // reset container.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        AppUtils.createStyledSnackbar(requireView().resetContainer,
                resources.getString(R.string.login_forgot_password_success_text),
                0, -1).show()
    }

    private fun setupView() {
        try {
            val context = requireContext()
            // If the package lookup fails, the catch only logs and appVersion keeps its layout
            // text.
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val version = pInfo.versionName
            requireView().appVersion.text = version
        } catch (e: PackageManager.NameNotFoundException) {
            MDLog.e(TAG, "Failed to hide keyboard: ${e.message}")
        }

        // The change-user button stays hidden until showChangeUser fires.
        requireView().changeUserButton.visibility = View.GONE
        val config = viewModel.studyConfiguration
        requireView().backgroundFader.setColors(config.gradientPrincipal, config.gradientSecondary)

        requireView().loginButton.background = config.whiteButtonDrawable
        requireView().loginButton.setTextColor(config.whiteButtonTextColorStateList)

        requireView().changeUserButton.background = config.principalColorButtonDrawable
        requireView().changeUserButton.setTextColor(config.whiteToSecondaryColorStateList)

        requireView().forgotPasswordButton.background = config.whiteButtonDrawable
        requireView().forgotPasswordButton.setTextColor(config.whiteButtonTextColorStateList)
        // The gradient animation runs only when enabled in preferences; otherwise the colours set
        // above stay still.
        if (preferences.isBackgroundFaderAnimationEnabled) {
            requireView().backgroundFader.startImageLoadingAnimation()
        }
    }

    private fun showChangeUser() {
        requireView().changeUserButton.visibility = View.VISIBLE
    }

    private fun showFault(fault: Fault?) {
        navViewModel.hideProgress()
        // A null fault or message still shows a toast, with no text.
        Toast.makeText(requireContext(), fault?.message, Toast.LENGTH_LONG).show()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun showFingerprintOption(show: Boolean) {
        if (show) {
            requireView().fingerprintContainer.visibility = View.VISIBLE
            // The listener is attached before the stored state is applied. If the stored flag is
            // true, the change from unchecked runs it, which sets the enabled icon and writes the
            // same value back; if the flag is false, nothing changes and the icon keeps its layout
            // value.
            requireView().fingerprintSwitch.setOnCheckedChangeListener { _, isChecked ->
                val drawable =
                        if (isChecked) R.drawable.ic_action_fingerprint_enabled
                        else R.drawable.ic_action_fingerprint_disabled

                requireView().fingerprintIcon.setImageResource(drawable)
                preferences.isUsingFingerprint = isChecked
            }
            requireView().fingerprintSwitch.isChecked = preferences.isUsingFingerprint
        } else {
            requireView().fingerprintContainer.visibility = View.GONE
        }
    }

    private fun showPasswordError() {
        Toast.makeText(requireContext(), resources.getString(R.string.login_empty_password_text), Toast.LENGTH_LONG).show()
    }

    private fun showUsernameError() {
        Toast.makeText(requireContext(), resources.getString(R.string.login_empty_email_text), Toast.LENGTH_LONG).show()
    }

    private fun showVerificationToken() {
        // Once shown, the token field's trimmed text is sent with every later login.
        requireView().userTokenLayout.visibility = View.VISIBLE
    }

    private fun updateStatusBar(color: Int) {
        val window = requireActivity().window
        // The colour is applied to the host activity's window, so it stays after leaving this
        // fragment.
        window.statusBarColor = color
    }

    /**
     * User has clicked on the logo, notify the vm.
     */
    inner class LogoClickListener : View.OnClickListener {

        /**
         * Forwards the click to the view model without reading the view.
         */
        override fun onClick(v: View?) {
            viewModel.logoClicked()
        }
    }

    companion object {

        /**
         * Log tag passed to MDLog.
         */
        const val TAG = "LoginFragment"
    }
}
