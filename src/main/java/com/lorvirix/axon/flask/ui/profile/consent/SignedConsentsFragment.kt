/*
 * Shows the signed consent documents as a list where a tap opens one as a PDF, and a select mode
 * lets the user tick several and email them. The view model drives the screen through observed
 * streams: the loading state drives the swipe spinner, a loaded list builds a new adapter, and a
 * failure shows a snackbar. The select and deselect menu items swap visibility, toggle the
 * adapter's checkboxes, and slide the email button in or out. The adapter stays null until a
 * non-empty list arrives, so code that touches it first checks its type or relies on rows
 * existing.
 */
package com.lorvirix.axon.flask.ui.profile.consent

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.utils.ItemClickHelper
import com.lorvirix.axon.flask.models.Consent
import com.lorvirix.axon.flask.ui.nav.NavViewModel
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.observe
import kotlinx.android.synthetic.main.fragment_signed_consents.*
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.android.viewmodel.ext.android.viewModel
import java.io.File

/**
 * Implements OnRefreshListener so the swipe layout can call onRefresh on this fragment directly.
 */
class SignedConsentsFragment: Fragment(), SwipeRefreshLayout.OnRefreshListener {

    private val viewModel: SignedConsentViewModel by viewModel()
    private val navViewModel: NavViewModel by sharedViewModel()
    private val preferences: PatientAppPreferences by inject()
    /**
     * Stays null until onCreateOptionsMenu runs, so every menu helper uses safe calls and changes
     * nothing before then.
     */
    var consentMenu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag, onCreateOptionsMenu is never called and consentMenu stays null.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_signed_consents, menu)
        consentMenu = menu
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View?
        = inflater.inflate(R.layout.fragment_signed_consents, parent, false)


    /**
     * Returns true for every id, including unknown ones that are only logged, so no item is passed
     * on to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> requireActivity().finish()
            R.id.action_consent_select -> {
                // Entering select mode needs a loaded SignedConsentsAdapter, because
                // showDeselectButton casts the adapter without checking and would throw when the
                // list is empty or not loaded.
                if (recyclerView.adapter is SignedConsentsAdapter) {
                    showDeselectButton()
                    animateViewUp(consentEmailButton)
                }
                return true
            }
            R.id.action_consent_deselect -> {
                showSelectButton()
                animateViewDown(consentEmailButton)
                return true
            }
            else ->  { Log.e(TAG, "Error unexpected itemId(): ${item.itemId}")
            }
        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Study colours theme the email button text and the refresh spinner; the secondary colour
        // is also passed to each new adapter.
        val studyConfig = viewModel.getStudyConfiguration()

        // Set button color
        consentEmailButton.setTextColor(studyConfig.colorSecondary)

        // Setup swipe layout
        swipeLayout.setColorSchemeColors(studyConfig.colorPrimary)
        // Pull-to-refresh calls onRefresh below, which resets select mode before reloading.
        swipeLayout.setOnRefreshListener(this)

        //Setup recycler view
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Setup click listeners
        consentEmailButton.setOnClickListener { emailPdfDocuments() }

        // Setup item click
        ItemClickHelper.addTo(recyclerView).setOnItemClickListener(object: ItemClickHelper.OnItemClickListener{
            override fun onItemClicked(recyclerView: RecyclerView, position: Int, view: View) {
                // An unchecked cast is acceptable here because rows exist only after
                // onDocumentsLoaded has installed a SignedConsentsAdapter.
                val adapter = recyclerView.adapter as SignedConsentsAdapter
                // Open PDF if not in select mode
                if (!adapter.areCheckboxesVisible()) {
                    openPdf(adapter.getDocumentUriAtPosition(position))
                }
            }
        })

        // Setup observers
        observe(viewModel.loading, this::setRefreshing)
        // Each successful load replaces the adapter, so any earlier selection is lost.
        observe(viewModel.loadDocumentsSuccess, this::onDocumentsLoaded)
        observe(viewModel.loadDocumentsFailure, this::onError)

        // Setup fragment listeners
        observe(viewModel.userLoggedOut) { navViewModel.navigateToLogin() }
    }

    override fun onRefresh() {
        // Leave select mode before reloading
        showSelectButton()
        // The slide-out runs only when the button is showing, so a refresh outside select mode
        // does not animate a hidden button.
        if (consentEmailButton.visibility == View.VISIBLE) {
            animateViewDown(consentEmailButton)
        }

        // This only starts the reload; results arrive later through the observers set up in
        // onViewCreated.
        viewModel.loadSignedConsentDocuments()
    }

    /* Email selected PDFs by sending an intent to launch the
     * email app with the selected PDFs attached. */
    private fun emailPdfDocuments() {
        val adapter = recyclerView.adapter as SignedConsentsAdapter
        // Only ticked documents are attached; with none ticked the intent goes out with an empty
        // stream list and a count of zero.
        val selectedUris = adapter.getSelectedDocumentUris()
        // Create Intent
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        // The read and write grants let the receiving app open the FileProvider content URIs built
        // below.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.type = "vnd.android.cursor.dir/email"
        intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.signed_consents_email_subject))
        intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.signed_consents_email_message, preferences.currentStudyName))

        // Add attachments
        val uris = ArrayList<Uri>()
        selectedUris.forEach { uri ->
            val file = File(uri.toString())
            uris.add(FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", file))
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)

        try {
            // The count is used twice, once to pick the plural form of the chooser title and once
            // as the format argument, so 3 selected files pick the plural wording with 3 inserted.
            startActivity(Intent.createChooser(intent, resources.getQuantityString(R.plurals.email_subject_consent_documents, selectedUris.size, selectedUris.size)))
        } catch (e: ActivityNotFoundException) {
            // The adapter is loaded at this point, so onError keeps the list and only shows the
            // snackbar.
            onError(resources.getString(R.string.signed_consents_no_email_app_available))
        }

    }

    private fun onError(errorMessage: String) {
        // A null adapter means nothing has loaded yet or the last load was empty, so both menu
        // actions are hidden and the empty view is shown; if a list is already shown, it stays and
        // only the snackbar appears.
        if (recyclerView.adapter == null) {
            // Hide both buttons until document(s) successfully loaded
            hideAllButtons()
            // Show the empty list view
            emptyListContainer.visibility = View.VISIBLE
        }

        val snackbar = AppUtils.createStyledSnackbar(
                swipeLayout,
                errorMessage,
                Snackbar.LENGTH_LONG,
                -1
        )
        snackbar.show()
    }

    private fun onDocumentsLoaded(consentList: List<Consent>?) {
        // Clearing the adapter on an empty result makes onError and showSelectButton treat the
        // screen as unloaded.
        if (consentList.isNullOrEmpty()) {
            // Show the empty list view
            recyclerView.adapter = null
            emptyListContainer.visibility = View.VISIBLE
        } else {
            // Set the adapter
            val adapter = SignedConsentsAdapter(
                    requireContext(),
                    consentList,
                    viewModel.getStudyConfiguration().colorSecondary,
                    Color.BLACK)
            // A new adapter on each load starts with no selection and no visible checkboxes.
            recyclerView.adapter = adapter

            // Hide the empty list view
            emptyListContainer.visibility = View.GONE
            // Shows the select action now that there is something to select, since an earlier
            // error may have hidden it.
            showSelectButton()
        }
    }

    private fun openPdf(documentUri: Uri) {
        val file = File(documentUri.path)

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", file), "application/pdf")
        // Assigning the flags replaces any existing ones; NO_HISTORY keeps the viewer out of the
        // back stack once the user leaves it.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY

        // The chooser lets the user pick a PDF viewer; if no activity can handle the intent,
        // startActivity throws ActivityNotFoundException, which is caught below.
        val intentToStart = Intent.createChooser(intent, "Open File")
        try {
            startActivity(intentToStart)
        } catch (e: ActivityNotFoundException) {
            onError(resources.getString(R.string.signed_consents_no_pdf_app_available))
        }
    }

    private fun setRefreshing(isRefreshing: Boolean) {
        swipeLayout.isRefreshing = isRefreshing
    }

    /**
     * Callers must ensure the adapter is a SignedConsentsAdapter, because the cast below is
     * unchecked; onOptionsItemSelected checks this before calling.
     */
    private fun showDeselectButton() {
        consentMenu?.findItem(R.id.action_consent_select)?.isVisible = false
        consentMenu?.findItem(R.id.action_consent_deselect)?.isVisible = true

        ((recyclerView.adapter) as SignedConsentsAdapter).toggleCheckboxes(true)
    }

    /**
     * Safe to call before the menu exists or before documents load, because of the safe calls and
     * the as? cast.
     */
    private fun showSelectButton() {
        consentMenu?.findItem(R.id.action_consent_select)?.isVisible = true
        consentMenu?.findItem(R.id.action_consent_deselect)?.isVisible = false

        // The adapter is not set until documents have been loaded
        (recyclerView.adapter as? SignedConsentsAdapter)?.toggleCheckboxes(false)
    }

    /**
     * Used when nothing is loaded, so neither select nor deselect is offered.
     */
    private fun hideAllButtons() {
        consentMenu?.findItem(R.id.action_consent_select)?.isVisible = false
        consentMenu?.findItem(R.id.action_consent_deselect)?.isVisible = false
    }

    private fun animateViewUp(view: View) {
        view.visibility = View.VISIBLE
        // Slides vertically from one view height below to the view's resting position; a 120 px
        // tall button starts 120 px lower and rises into place.
        val animate = TranslateAnimation(
                0f,
                0f,
                view.height.toFloat(),
                0f)
        animate.duration = EMAIL_BUTTON_ANIM_TIME.toLong()
        // fillAfter keeps the view at the animation's end position instead of snapping back.
        animate.fillAfter = true
        view.startAnimation(animate)
    }

    private fun animateViewDown(view: View) {
        // The reverse of animateViewUp, moving from the resting position down by the view's
        // height, for example 0 to 120 px for a 120 px button.
        val animate = TranslateAnimation(
                0f,
                0f,
                0f,
                view.height.toFloat())
        animate.duration = EMAIL_BUTTON_ANIM_TIME.toLong()
        animate.fillAfter = true
        view.startAnimation(animate)
        view.visibility = View.GONE
    }

    private companion object {
        const val TAG = "SignedConsentsFragment"
        /**
         * Animation duration in milliseconds, converted to Long where it is used.
         */
        const val EMAIL_BUTTON_ANIM_TIME = 200
    }
}
