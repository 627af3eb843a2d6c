/*
 * Drives the consent-complete screen. It reads an ObjectId from the hosting activity's intent and
 * asks the view model to load the matching consent document. It shows the view, email and skip
 * buttons once loadConsentSuccess emits. Load failures, and choosers with no app to handle them,
 * appear as a long snackbar on rootContainer. Both view and email share the completed consent file
 * through the app's FileProvider authority.
 */
package com.lorvirix.axon.flask.ui.tasks.consent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.model.primitives.ObjectId
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel
import org.researchstack.backbone.utils.LocaleUtils.getLocalizedString
import java.io.File

class ConsentCompleteFragment : Fragment() {

    private val viewModel: ConsentCompleteViewModel by viewModel()
    private val preferences: PatientAppPreferences by inject()

    /**
     * completedConsent is null until a load succeeds; in that case only the
     * consent_complete_not_available error is shown.
     */
    private fun emailConsent() {
        viewModel.completedConsent?.let { consent ->
            val intent = Intent(Intent.ACTION_SEND).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                type = "vnd.android.cursor.dir/email"
                putExtra(Intent.EXTRA_SUBJECT, getLocalizedString(context,
                        R.string.signed_consents_email_subject))
                putExtra(Intent.EXTRA_TEXT, getLocalizedString(context,
                        R.string.signed_consents_email_message, preferences.currentStudyName))
                // getUriForFile throws IllegalArgumentException unless a provider is declared with
                // this packageName-plus-.fileprovider authority and the file lies under a path
                // that provider exposes.
                putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireContext(),
                        "${requireContext().packageName}.fileprovider", File(consent.uri.path)))
            }

            try {
                // Quantity 1 selects the singular plural form, and the second 1 fills its format
                // argument, so the title refers to one document.
                startActivity(Intent.createChooser(intent, resources.getQuantityString(R.plurals.email_subject_consent_documents, 1, 1)))
            } catch (ex: ActivityNotFoundException) {
                onError(getLocalizedString(context, R.string.signed_consents_no_email_app_available))
            }
        } ?: onError(getLocalizedString(context, R.string.consent_complete_not_available))

    }

    /**
     * Runs from the loadConsentSuccess observer; view!! requires the fragment's view to still
     * exist.
     */
    private fun onConsentDocumentLoaded() {
        view!!.findViewById<Button>(R.id.viewButton).apply { visibility = View.VISIBLE }
        view!!.findViewById<Button>(R.id.emailButton).apply { visibility = View.VISIBLE }
        view!!.findViewById<Button>(R.id.skipButton).apply { visibility = View.VISIBLE }
    }

    /**
     * White is passed to AppUtils as the snackbar's color argument; view!! fails if the view is
     * already destroyed.
     */
    private fun onError(error: String) {
        AppUtils.createStyledSnackbar(view!!.findViewById<RelativeLayout>(R.id.rootContainer), error,
                Snackbar.LENGTH_LONG, Color.WHITE).show()
    }

    /**
     * Ends the same way as back in ConsentCompleteActivity, so the caller cannot tell skip from
     * back.
     */
    private fun skipConsent() {
        requireActivity().apply {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun viewConsent() {
        viewModel.completedConsent?.let { consent ->
            val pdfFile = File(consent.uri.path)
            val fileUri = FileProvider.getUriForFile(requireContext(),
                    "${requireContext().packageName}.fileprovider", pdfFile)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.apply {
                setDataAndType(fileUri, "application/pdf")
                // Assigning flags replaces any earlier flags. The viewer gets read access only,
                // while emailConsent also grants write. NO_HISTORY keeps the viewer out of the
                // back stack.
                flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION
                // Inside apply, intent and this are the same object, so the chooser wraps the
                // fully configured intent.
                val chooser = Intent.createChooser(intent,
                        getLocalizedString(context, R.string.consent_complete_open_file))
                try {
                    startActivity(chooser)
                } catch (ex: ActivityNotFoundException) {
                    onError(getLocalizedString(context, R.string.signed_consents_no_pdf_app_available))
                }
            }
        } ?: onError(getLocalizedString(context, R.string.consent_complete_not_available))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast is non-null: a missing extras bundle or study_object_id key throws here, before
        // any load starts.
        val objectId = requireActivity().intent.extras?.getSerializable("study_object_id") as ObjectId
        viewModel.loadTaskConsentDocument(objectId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // addObserver requires the view model to be a LifecycleObserver; it then receives this
        // fragment's lifecycle events.
        lifecycle.addObserver(viewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_consent_complete, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // view and email become filled buttons in the study colors, while skip only gets
        // colorSecondary text.
        val studyConfiguration: StudyConfiguration = viewModel.getStudyConfiguration()
        view.findViewById<Button>(R.id.viewButton).apply {
            background = studyConfiguration.principalColorButtonDrawable
        }.setTextColor(studyConfiguration.whiteToSecondaryColorStateList)
        view.findViewById<Button>(R.id.emailButton).apply {
            background = studyConfiguration.principalColorButtonDrawable
        }.setTextColor(studyConfiguration.whiteToSecondaryColorStateList)
        view.findViewById<Button>(R.id.skipButton).setTextColor(studyConfiguration.colorSecondary)

        view.findViewById<Button>(R.id.viewButton).setOnClickListener { viewConsent() }
        view.findViewById<Button>(R.id.emailButton).setOnClickListener { emailConsent() }
        view.findViewById<Button>(R.id.skipButton).setOnClickListener { skipConsent() }

        // Observers are bound only after the buttons are styled and wired, because both callbacks
        // look up views through view!!.
        observe(viewModel.loadConsentSuccess) { onConsentDocumentLoaded() }
        observe(viewModel.loadConsentFailure) { onError(it) }
    }
}
