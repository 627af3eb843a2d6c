/*
 * Shows a list of locale codes from the view model and lets the user pick one, in a mode read from
 * the fragment arguments. onViewCreated registers observers; onActivityCreated then reads the
 * mode, shows the activity toolbar, sets up the confirm button through setStyle and asks the view
 * model to fetch the locales. Each emitted list rebuilds the adapter, and each selection recolours
 * the confirm button and enables or shows it. Confirming with a selected locale confirms it, hides
 * the toolbar and pops the back stack; first-run mode also hands the locale to the shared initial
 * configuration view model.
 */
package com.lorvirix.axon.flask.ui.languageselection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationViewModel
import com.lorvirix.axon.flask.ui.nav.NavViewModel
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import kotlinx.android.synthetic.main.fragment_language_selection.view.*
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.android.viewmodel.ext.android.viewModel

class LanguageSelectionFragment : Fragment() {

    private val viewModel: LanguageSelectionViewModel by viewModel()
    private val initialConfigurationViewModel: InitialConfigurationViewModel by sharedViewModel()
    private val navViewModel: NavViewModel by sharedViewModel()

    /**
     * Replaced in onActivityCreated; if the fragment has no arguments it becomes null, and then
     * neither mode branch below configures the button.
     */
    private var style: Int? = FIRST_RUN_STYLE


    // region - Setup

    private fun addObservers() {
        observe(viewModel.studyLocales, ::onStudyLocalesChanged)
        observe(viewModel.localeSelected, ::onSelectedLocaleChanged)
    }

    /**
     * In first-run mode the button is only enabled and showConfirmBar is ignored; in profile mode
     * its visibility follows the flag.
     */
    private fun onSelectedLocaleChanged(showConfirmBar: Boolean) {
        MDLog.d("***", "onSelectedLocaleChanged - showConfirmBar: $showConfirmBar")
        updateConfirmActionColor(R.color.white)
        when (style) {
            FIRST_RUN_STYLE -> requireView().confirmAction?.isEnabled = true
            PROFILE_STYLE -> requireView().confirmAction?.visibility = if (showConfirmBar) View.VISIBLE else View.GONE
        }
    }

    private fun onStudyLocalesChanged(languageCodes: List<String>) {
        // Each emitted list builds a new adapter marking viewModel.currentLocale; a tap passes the
        // code plus a flag that is true only in profile mode.
        requireView().languagesRecyclerView.adapter = LanguageAdapter(languageCodes, viewModel.currentLocale) {
            viewModel.localeSelected(it, style == PROFILE_STYLE)
        }
    }

    private fun setStyle(style: Int?) {
        requireView().languagesRecyclerView.layoutManager = LinearLayoutManager(activity)
        requireView().confirmAction.setOnClickListener {
            // Clicks do nothing until the view model holds a selected locale.
            viewModel.selectedLocale?.let { locale ->
                viewModel.confirmPreferredLocale()
                when(style) {
                    FIRST_RUN_STYLE -> initialConfigurationViewModel.processLanguageSelection(locale)
                    else -> viewModel.confirmPreferredLocale()
                }
                // Hides the toolbar that onActivityCreated made visible before navigating back.
                requireActivity().findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
                findNavController().popBackStack()
            }
        }
        // The button starts grey and is turned white by the first selection.
        updateConfirmActionColor(R.color.disabled_grey)
        when (style) {
            FIRST_RUN_STYLE -> {
                requireView().confirmAction?.isEnabled = false
                // Label is localized to the view model's current locale, not the system locale.
                requireView().confirmAction?.text = context?.let { it.getLocalizedString(viewModel.currentLocale, R.string.fragment_language_selection_style_next) }
                requireView().confirmAction?.visibility = View.VISIBLE
            }
            PROFILE_STYLE -> {
                requireView().confirmAction?.isEnabled = true
                requireView().confirmAction?.text = context?.let { it.getLocalizedString(viewModel.currentLocale, R.string.fragment_language_selection_style_done) }
                // Profile mode keeps the button hidden until a selection emits true.
                requireView().confirmAction.visibility = View.GONE
            }
        }
    }

    private fun updateConfirmActionColor(@ColorRes colorId: Int) {
        // Colour is applied only while the fragment is attached to a context.
        context?.let { requireView().confirmAction.setTextColor(ContextCompat.getColor(it, colorId)) }
    }

    // endregion


    // region - Lifecycle

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        style = arguments?.getInt(SELECTION_STYLE, FIRST_RUN_STYLE)
        requireActivity().findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
        requireActivity().findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.choose_language)

        MDLog.d("***", "style: $style")

        setStyle(style)
        // Runs after setStyle so the layout manager exists before the first adapter arrives.
        viewModel.fetchSupportedLocales()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_language_selection, container, false)

    override fun onResume() {
        super.onResume()
        // Clears any progress indicator held by the shared navigation view model on every resume.
        navViewModel.hideProgress()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addObservers()
    }

    // endregion


    companion object {
        /**
         * Argument key for the mode; a missing value falls back to FIRST_RUN_STYLE.
         */
        const val SELECTION_STYLE = "extras_localization_selection_style"
        const val FIRST_RUN_STYLE = 0
        const val PROFILE_STYLE = 1
    }
}
