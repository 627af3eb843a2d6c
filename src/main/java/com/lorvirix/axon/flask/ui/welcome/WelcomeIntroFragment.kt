/*
 * Shows the study welcome screen: a title with the current study name, a logo, a button for users
 * who already have an account, and two links that open or email a consent PDF. The logo and the
 * consent links depend on local files located through AppUtils. They are drawn once when the view
 * is created and redrawn whenever studyLogoDownloaded or consentFileDownloaded emits. The login
 * button records its choice in the activity-scoped InitialConfigurationViewModel and then pops
 * this fragment. The helpers reach the layout through view!!, so they must only run while the
 * fragment's view exists.
 */
package com.lorvirix.axon.flask.ui.welcome

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.fragment.findNavController
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationViewModel
import com.lorvirix.axon.flask.ui.nav.NavViewModel
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.observe
import com.squareup.picasso.Picasso
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.android.viewmodel.ext.android.viewModel
import java.io.File

class WelcomeIntroFragment : Fragment() {

    companion object {
        /**
         * Used as the log tag by both consent handlers.
         */
        const val TAG = "WelcomeMainFragment"
    }

    private val viewModel: WelcomeIntroViewModel by viewModel()
    /**
     * Both shared view models are scoped to the host activity, so state set here is still there
     * after this fragment is popped.
     */
    private val navViewModel: NavViewModel by sharedViewModel(from = { activity as ViewModelStoreOwner })
    private val initialConfigurationViewModel: InitialConfigurationViewModel by sharedViewModel(from = { activity as ViewModelStoreOwner })
    /**
     * Injected preferences supply the study name shown in the title.
     */
    private val preferences: PatientAppPreferences by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_welcome_intro, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // title
        view.findViewById<TextView>(R.id.studyTitle).text = getString(R.string.fragment_welcome_main_title, preferences.currentStudyName)

        // button
        view.findViewById<Button>(R.id.hasAccountButton).background = viewModel.getStudyConfiguration().outlineButtonDrawable
        // text color of the Button
        view.findViewById<Button>(R.id.hasAccountButton).setTextColor(viewModel.getStudyConfiguration().colorPrimary)
        // One button instance is looked up three times; its background and text colour come from
        // the study configuration held by this fragment's own view model.
        view.findViewById<Button>(R.id.hasAccountButton).setOnClickListener { hasAccountButton() }

        // make click-able the text links for PDF
        view.findViewById<TextView>(R.id.consentReadText).setOnClickListener { readConsentButton() }
        view.findViewById<TextView>(R.id.consentEmailText).setOnClickListener { emailConsentButton() }

        // handle logo & consent buttons
        loadStudyLogo(context)

        // The initial draw covers files that are already on disk, because the observers below only
        // redraw on later emissions.
        updateButtons(viewModel.getStudyConfiguration())

        // when we get the logo or the pdf, refresh the logo and the buttons
        observe(viewModel.studyLogoDownloaded) {
            loadStudyLogo(context)
        }
        observe(viewModel.consentFileDownloaded) {
            updateButtons(viewModel.getStudyConfiguration())
        }
    }

    /**
     * The LOGIN action is recorded before popping, so the shared view model already holds it once
     * this fragment leaves the back stack.
     */
    private fun hasAccountButton() {
        // the user has an account, simply take them on to login
        initialConfigurationViewModel.processWelcomeUserInteraction(WelcomeFragment.UserActions.LOGIN)
        // The progress indicator is shown with an empty message.
        navViewModel.showProgress("")
        findNavController().popBackStack()
    }

    /**
     * Falls back to the bundled loader drawable when no local logo file exists, so the image is
     * never left unset.
     */
    private fun loadStudyLogo(context: Context?) {
        val studyLogo = AppUtils.getLocalStudyLogo(context)
        if(studyLogo.exists()) {
            if (view!!.findViewById<ImageView>(R.id.welcomeMainLogo) != null) {
                Picasso.with(context)
                    .load(studyLogo)
                    .into(view!!.findViewById<ImageView>(R.id.welcomeMainLogo))
            }
        } else if (view!!.findViewById<ImageView>(R.id.welcomeMainLogo) != null) {
            Picasso.with(context)
                .load(R.drawable.flask_loader_color_7)
                .into(view!!.findViewById<ImageView>(R.id.welcomeMainLogo))
        }
    }

    /**
     * this one opens the pdf with an existing pdf reader, and so there is no guarantee the back
     * button will work by default, as the user might not have a pdf app that returns automatically
     * when done (some do not).
     */
    private fun readConsentButton() {
        // Only ActivityNotFoundException is caught; any other exception, such as one thrown by
        // getUriForFile, propagates to the caller.
        try {
            val activity = requireActivity()
            val pdfFile = AppUtils.getLocalStudyPdf(context)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The authority is the package name plus ".fileprovider" and has to match a
                // FileProvider declared under that name for the URI to resolve.
                val photoURI = FileProvider.getUriForFile(requireContext(), activity.applicationContext.packageName + ".fileprovider", pdfFile)
                setDataAndType(photoURI, "application/pdf")
                // The read grant lets the chosen viewer open the content URI, and NO_HISTORY keeps
                // that viewer off the back stack.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY
            }
            activity.startActivity(Intent.createChooser(intent, "Open File"))
        } catch (e: ActivityNotFoundException) {
            MDLog.e(TAG, "No activity to handle intent: $e")
            Toast.makeText(activity, R.string.fragment_welcome_no_pdf_reader, Toast.LENGTH_SHORT).show()
        }
    }

    private fun emailConsentButton() {
        try {
            val emailIntent = Intent(Intent.ACTION_SEND).apply {
                // This MIME type restricts the chooser to apps that accept it, while the PDF
                // itself travels as the EXTRA_STREAM attachment.
                type = "vnd.android.cursor.dir/email"
                val pdfFile = AppUtils.getLocalStudyPdf(context)
                val photoURI = FileProvider.getUriForFile(requireContext(), requireActivity().applicationContext.packageName + ".fileprovider", pdfFile)
                putExtra(Intent.EXTRA_STREAM, photoURI)
            }
            startActivity(Intent.createChooser(emailIntent, "Send Consent Document"))
        } catch (e: ActivityNotFoundException) {
            MDLog.e(TAG, "No activity to handle intent: $e")
            // The failure toast uses the no-email-app string, while the read handler uses its own
            // no-PDF-reader string.
            Toast.makeText(activity, R.string.fragment_welcome_no_email_app, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both consent links are shown in colorSecondary only when the local PDF exists. Otherwise
     * they are set to GONE, so they take no layout space until the consent file arrives and this
     * method is called again.
     */
    private fun updateButtons(studyConfiguration: StudyConfiguration) {

        val pdfFile = AppUtils.getLocalStudyPdf(context)

        if (pdfFile.exists()) {
            view!!.findViewById<TextView>(R.id.consentReadText).setTextColor(studyConfiguration.colorSecondary)
            view!!.findViewById<TextView>(R.id.consentEmailText).setTextColor(studyConfiguration.colorSecondary)
            view!!.findViewById<TextView>(R.id.consentReadText).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.consentEmailText).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TextView>(R.id.consentReadText).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.consentEmailText).visibility = View.GONE
        }
    }
}
