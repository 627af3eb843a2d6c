/*
 * Shows the participant's profile screen: avatar, account details or an anonymous layout, signed
 * consents, leaving the study, logging out and choosing a display language. Koin supplies view
 * models shared with the host activity. The fragment registers LiveData observers on
 * ProfileViewModel in onViewCreated, and user actions go back to it through calls such as
 * leaveStudy, logout and uploadNewThumbnail. Long operations show a progress overlay that makes
 * the window untouchable; the fault observers, leave-study success and onStop remove it. Every
 * visible string is resolved against the preferred locale from PatientAppPreferences, so a
 * refreshStrings event re-applies all labels without recreating the view.
 */
package com.lorvirix.axon.flask.ui.profile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.televisit.TelevisitManager
import com.lorvirix.axon.flask.ui.FragmentViewerActivity
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionFragment
import com.lorvirix.axon.flask.ui.nav.NavViewModel
import com.lorvirix.axon.flask.ui.profile.consent.SignedConsentsFragment
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.toLocale
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.Gender
import com.lorvirix.cortex.model.contextobjects.Account
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_profile.*
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.researchstack.backbone.ui.permissions.PermissionResult
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource
import java.io.File

class ProfileFragment : Fragment() {

    /* View models */
    private val viewModel by sharedViewModel<ProfileViewModel>()
    /**
     * Activity-scoped navigation view model, used here only to hide its progress indicator when
     * this screen resumes.
     */
    private val navViewModel by sharedViewModel<NavViewModel>()

    /**
     * Checked when logging out, to decide whether an active televisit call must be ended first.
     */
    private val televisitManager by inject<TelevisitManager>()

    /* User account */
    private var userAccount: Account? = null

    /* Preferences provider */
    private val preferences by inject<PatientAppPreferences>()


    /* Easy Image Lib: image file selection utility */
    lateinit var easyImage: EasyImage

    /* Dialogs */
    private var leaveStudyDialog: MaterialDialog? = null
    /**
     * Both dialogs are held so that onStop can dismiss them and drop the references while the
     * fragment is not visible.
     */
    private var logoutDialog: MaterialDialog? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built here because it needs a context; it stores chooser results under a folder named
        // thumbnails and must exist before the avatar click or onActivityResult use it.
        easyImage = EasyImage.Builder(this.requireContext()).setFolderName("thumbnails").build()
        versionInfo.text = viewModel.getAppVersion()
        // The screen starts in the anonymous layout until the profile observer delivers an account
        // and showProfile switches the two view groups.
        updateAnonymousViewVisibility(View.VISIBLE)

        // setup listeners
        profileAvatar.setOnClickListener { chooseAvatar() }
        anonymousSignedConsents.setOnClickListener { showSignedConsents() }
        signedConsents.setOnClickListener { showSignedConsents() }
        leaveStudy.setOnClickListener { leaveStudy() }
        leaveStudyAnon.setOnClickListener { leaveStudy() }
        logout.setOnClickListener { showLogoutConfirmationDialog() }
        profileLanguage.setOnClickListener { changePreferredLanguage() }

        // setup observers
        observe(viewModel.profile) { showProfile(it) }
        observe(viewModel.logoutFailure) { showFault(it) }
        observe(viewModel.leaveStudySuccess) { onLeaveStudySuccess() }
        observe(viewModel.leaveStudyFailure) { showFault(it) }
        observe(viewModel.thumbnailUploadSuccess) { onThumbnailUploadSuccess() }
        observe(viewModel.thumbnailUploadFailure) { showFault(it) }
        // A refreshStrings event re-runs localization of the existing views instead of recreating
        // the fragment.
        observe(viewModel.refreshStrings) { onLocaleChanged() }

        // update the visibility of the preferred language selector
        updateVisibilityForPreferredLanguage()

        // attempt to update the avatar image view if there is already a local copy of the avatar thumbnail.
        loadThumbnail()
        updateStringsFromLocale()

        viewModel.processPreferredLanguage()
    }

    override fun onResume() {
        super.onResume()
        // Whenever this screen returns to the foreground, any progress indicator the
        // activity-level NavViewModel is showing is cleared.
        navViewModel.hideProgress()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activity?.let {
            // EasyImage decides whether this result belongs to its chooser; the callbacks below
            // only run for its own requests.
            easyImage.handleActivityResult(requestCode, resultCode, data, it, object : DefaultCallback() {
                override fun onImagePickerError(error: Throwable, source: MediaSource) {
                    showThumbnailError()
                }

                override fun onMediaFilesPicked(imageFiles: Array<MediaFile>, source: MediaSource) {
                    // Only the first picked file is uploaded; if three files come back, only
                    // imageFiles[0] is sent. The outcome arrives through the
                    // thumbnailUploadSuccess and thumbnailUploadFailure observers.
                    viewModel.uploadNewThumbnail(imageFiles[0].file)
                }

                // Cancelling leaves the current avatar and all state unchanged.
                override fun onCanceled(source: MediaSource) {
                }
            })
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val result = PermissionResult(permissions, grantResults)
        // The flag is stored under the permission's own name in default shared preferences once
        // the camera prompt has produced any result, granted or not. chooseAvatar reads it to tell
        // a first request from a permanently denied one.
        if (result.containsResult(Manifest.permission.CAMERA)) {

            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit {
                putBoolean(Manifest.permission.CAMERA, true)
            }

            // Re-entering chooseAvatar now finds the permission held and opens the image chooser
            // straight away.
            if (result.isGranted(Manifest.permission.CAMERA)) {
                chooseAvatar()
            }
        }
    }

    override fun onStop() {
        leaveStudyDialog?.dismiss()
        leaveStudyDialog = null

        logoutDialog?.dismiss()
        logoutDialog = null
        // The untouchable window flag is cleared so the activity is not left ignoring touches if
        // it stops in the middle of an operation.
        hideProgressBar()
        super.onStop()
    }

    private fun chooseAvatar() {
        if (needsToRequestPermissions()) {
            val pref = PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(Manifest.permission.CAMERA, false)

            // If the flag is false, this is the first request, so the system prompt is shown.
            // After a plain denial the rationale check returns true, so the prompt is shown again.
            // Once the flag is true and the rationale check returns false, the system will no
            // longer prompt, so the user is sent to this app's settings page to grant the camera
            // permission.
            if (pref && !ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CAMERA)) {
                val intent = Intent()
                intent.action = ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", requireContext().packageName, null)
                intent.data = uri
                requireContext().startActivity(intent)
            } else {
                // Request code 0; the answer comes back through onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 0)
            }

        } else {
            // With the camera permission held, the EasyImage chooser opens, and its result is
            // delivered to onActivityResult.
            easyImage.openChooser(this)
        }
    }

    private fun showThumbnailError() {
        Toast.makeText(activity, getLocalizedString(R.string.fragment_profile_io_error), Toast.LENGTH_SHORT).show()
    }

    private fun needsToRequestPermissions(): Boolean =
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED

    private fun onThumbnailUploadSuccess() {
        // invalidate the cached version, then load the thumbnail from storage
        Picasso.with(activity).invalidate(AppUtils.getLocalThumbnailFile(context))
        loadThumbnail()
    }

    private fun onLeaveStudySuccess() {
        hideProgressBar()
        // Leaving the study continues in a separate FragmentViewerActivity hosting
        // LeaveStudyFragment, with a localized title.
        FragmentViewerActivity.startActivity(
                requireActivity(),
                getLocalizedString(R.string.fragment_profile_leave_study),
                LeaveStudyFragment::class.java.name
        )
    }

    private fun showFault(fault: Fault) {
        hideProgressBar()
        // Every failure observer routes here, so any fault also removes the progress overlay
        // before showing its message.
        Toast.makeText(activity, fault.message, Toast.LENGTH_LONG).show()
    }

    private fun loadThumbnail() {
        val thumbnail = AppUtils.getLocalThumbnailFile(context)
        // Without a local thumbnail file, the avatar keeps whatever image the layout defines.
        if (thumbnail.exists()) {
            loadLocalThumbnail(thumbnail)
        }
    }

    private fun loadLocalThumbnail(thumbnail: File) {
        Picasso.with(activity)
                .load(thumbnail)
                .into(profileAvatar)
    }


    private fun hideProgressBar() {
        // This reverses the FLAG_NOT_TOUCHABLE set by showProgressBar, giving touch input back to
        // the window.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        progressBar.visibility = View.GONE
    }

    private fun changePreferredLanguage() {
        findNavController().navigate(
                R.id.action_mainFragment_to_languageSelectionFragment,
                Bundle().apply {
                    // Tells the language selection screen to render in its profile style rather
                    // than another selection style.
                    putInt(LanguageSelectionFragment.SELECTION_STYLE, LanguageSelectionFragment.PROFILE_STYLE)
                }
        )
    }

    private fun updateVisibilityForPreferredLanguage() {
        // The selector row and its separator appear only when the preference allows it; this is
        // re-checked on every locale change.
        if (preferences.displayLanguageSelector) {
            profileLanguageSeparator.visibility = View.VISIBLE
            profileLanguageContainer.visibility = View.VISIBLE
        } else {
            profileLanguageSeparator.visibility = View.GONE
            profileLanguageContainer.visibility = View.GONE
        }
    }

    private fun showSignedConsents() {
        FragmentViewerActivity.startActivity(
                requireActivity(),
                getLocalizedString(R.string.title_signed_consents),
                SignedConsentsFragment::class.java.name
        )
    }

    private fun leaveStudy() {
        // Confirming shows the overlay and starts the request. Its end is reported through the
        // leaveStudySuccess or leaveStudyFailure observer, which removes the overlay again.
        leaveStudyDialog = MaterialDialog.Builder(requireActivity())
                .title(getLocalizedString(R.string.fragment_profile_leave_study))
                .content(getLocalizedString(R.string.leave_study_confirm_text))
                .positiveColor(viewModel.studyConfiguration.colorPrimary)
                .negativeText(getLocalizedString(R.string.leave_study_confirm_negative))
                .positiveText(getLocalizedString(R.string.leave_study_confirm_positive))
                .onPositive { _, _ ->
                    showProgressBar(getLocalizedString(R.string.fragment_profile_leaving_study))
                    viewModel.leaveStudy()
                }
                .show()
    }

    private fun showLogoutConfirmationDialog() {
        // Any earlier logout dialog is dismissed before a new one replaces the reference, so
        // repeated taps show one dialog at a time.
        logoutDialog?.dismiss()

        // With no active televisit call, a plain confirmation is shown. Otherwise the dialog uses
        // call-specific wording, and confirming ends the call as well.
        if (televisitManager.currentCall == null) {
            logoutDialog = MaterialDialog.Builder(requireActivity())
                    .title(getLocalizedString(R.string.logout_confirmation_title))
                    .content(getLocalizedString(R.string.logout_confirmation))
                    .positiveColor(viewModel.studyConfiguration.colorPrimary)
                    .negativeText(getLocalizedString(R.string.logout_confirmation_negative))
                    .positiveText(getLocalizedString(R.string.logout_confirmation_positive))
                    .onPositive { _, _ ->
                        logout()
                    }
                    .show()
        } else {
            logoutDialog = MaterialDialog.Builder(requireActivity())
                    .title(getLocalizedString(R.string.logout_confirmation_title))
                    .content(getLocalizedString(R.string.logout_with_call_ongoing_confirmation_title))
                    .positiveColor(viewModel.studyConfiguration.colorPrimary)
                    .negativeText(getLocalizedString(R.string.logout_with_call_ongoing_confirmation_negative))
                    .positiveText(getLocalizedString(R.string.logout_with_call_ongoing_confirmation_positive))
                    .onPositive { _, _ ->
                        televisitManager.endCall()
                        // The call is ended before logout starts, so the session does not close
                        // while a call is still active.
                        logout()
                    }
                    .show()
        }
    }

    private fun logout() {
        showProgressBar(getLocalizedString(R.string.fragment_profile_logging_out))
        // This fragment observes only logoutFailure, so a failed logout removes the overlay here
        // and a successful one is handled elsewhere.
        viewModel.logout()
    }

    private fun showProfile(account: Account?) {
        // The account is cached so that updateStringsFromLocale can re-render its localized fields
        // after a language change.
        userAccount = account

        // A null account means no registered user, so the anonymous layout is shown with only the
        // study name.
        if (account != null) {
            updateValuesForValidAccount(account)
            updateAnonymousViewVisibility(View.GONE)
        } else {
            updateValuesForNoAccount()
            updateAnonymousViewVisibility(View.VISIBLE)
        }
    }

    private fun updateValuesForValidAccount(account: Account) {
        profileUsername.text = account.getUserNameString()
        profileEmail.text = account.email
        profileCurrentStudyTitle.text = preferences.currentStudyName

        if (account.dob != null) {
            // AppUtils formats the date of birth for display; a missing date or gender shows the
            // localized not-applicable text instead.
            profileDob.text = AppUtils.reformatDateForClient(context, account.dob)
        } else {
            profileDob.text = getLocalizedString(R.string.not_applicable)
        }

        if (account.gender != null) {
            profileGender.text = account.gender.getGenderString()
        } else {
            profileGender.text = getLocalizedString(R.string.not_applicable)
        }

        // With no mobile number, the phone field keeps its previous text; it is not cleared.
        account.mobile?.let {
            profilePhone.text = viewModel.formatPhoneNumber(it)
        }
    }

    private fun updateValuesForNoAccount() {
        // The anonymous layout has its own study-title view, separate from the registered one.
        profileCurrentStudyTitleAnon.text = preferences.currentStudyName
    }

    /**
     * A missing name part is passed as an empty string to the format resource.
     */
    private fun Account.getUserNameString(): String =
        requireContext().getLocalizedString(this@ProfileFragment.preferences.preferredLocale, R.string.fragment_profile_user_name, firstName ?: "", lastName ?: "")

    /**
     * The receiver is nullable; null falls to the else branch and yields the same text as
     * Gender.Unknown.
     */
    private fun Gender?.getGenderString(): String {
        return when (this) {
            Gender.Male -> getLocalizedString(R.string.gender_male)
            Gender.Female -> getLocalizedString(R.string.gender_female)
            Gender.Unknown -> getLocalizedString(R.string.gender_unknown)
            Gender.Trans -> getLocalizedString(R.string.gender_trans)
            Gender.Other -> getLocalizedString(R.string.gender_other)
            Gender.Neither -> getLocalizedString(R.string.gender_neither)
            else -> getLocalizedString(R.string.gender_unknown)
        }
    }

    private fun updateAnonymousViewVisibility(visibility: Int) {
        //showAnonymousHeader
        anonymousHeaderContainer.visibility = visibility
        anonymousStudyInfoContainer.visibility = visibility
        anonymousSignedConsentsSeparator.visibility = visibility
        anonymousSignedConsents.visibility = visibility

        // The two groups are always opposite in one direction only. GONE hides the anonymous views
        // and shows the registered ones, while any other value hides the registered ones. For
        // example, INVISIBLE makes the anonymous views INVISIBLE and the registered ones GONE.
        val registeredVisibility = if (visibility == View.GONE) View.VISIBLE else View.GONE

        //showRegisteredHeader
        signedHeaderContainer.visibility = registeredVisibility
        signedStudyInfoContainer.visibility = registeredVisibility
        profileDobSeparator.visibility = registeredVisibility
        profileDobContainer.visibility = registeredVisibility
        profileGenderSeparator.visibility = registeredVisibility
        profileGenderContainer.visibility = registeredVisibility
        profilePhoneSeparator.visibility = registeredVisibility
        profilePhoneContainer.visibility = registeredVisibility
        signedConsentsSeparator.visibility = registeredVisibility
        signedConsents.visibility = registeredVisibility

    }

    private fun showProgressBar(text: String) {
        progressBar.visibility = View.VISIBLE
        progressBarText.text = text
        // While the overlay shows, the whole window ignores touches, so no other button can be
        // pressed until hideProgressBar clears the flag.
        requireActivity().window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

    }

    private fun onLocaleChanged() {
        updateStringsFromLocale()
        updateVisibilityForPreferredLanguage()
    }

    private fun updateStringsFromLocale() {
        // Username, date-of-birth fallback and gender texts come from localized resources, so a
        // cached account is re-rendered in the new locale.
        userAccount?.let {
            updateValuesForValidAccount(it)
        }

        // individual views are null guarded, as this may run before they are available
        logout?.text = getLocalizedString(R.string.fragment_profile_logout)
        profileParticipatingTitle?.text = getLocalizedString(R.string.fragment_profile_participation)
        profileStudyHeader?.text = getLocalizedString(R.string.fragment_profile_participation)
        leaveStudyAnon?.text = getLocalizedString(R.string.fragment_profile_leave_study)
        leaveStudy?.text = getLocalizedString(R.string.fragment_profile_leave_study)
        profileDobLabel?.text = getLocalizedString(R.string.fragment_profile_dob)
        profileGenderLabel?.text = getLocalizedString(R.string.fragment_profile_gender)
        profilePhoneLabel?.text = getLocalizedString(R.string.fragment_profile_phone)
        profileLanguageLabel?.text = getLocalizedString(R.string.fragment_profile_language)
        anonymousUser.text = getLocalizedString(R.string.fragment_profile_anon_user)
        anonymousSignedConsents?.text = getLocalizedString(R.string.fragment_profile_signed_consents)
        signedConsents?.text = getLocalizedString(R.string.fragment_profile_signed_consents)

        // show the preferred locale's language name, written in that language
        preferences.preferredLocale?.toLocale()?.let { locale ->
            profileLanguage?.text = locale.getDisplayLanguage(locale).capitalize()
        }
    }

    private fun getLocalizedString(stringId: Int): String {
        // Each lookup uses the app's preferred locale from preferences rather than the device
        // locale, so an in-app language choice takes effect without changing system settings.
        return requireContext().getLocalizedString(preferences.preferredLocale, stringId)
    }
}
