/*
 * Shows the welcome screen: a swipeable pager with an intro page followed by one info page per
 * study-information entry, a page indicator, the organisation logo and a join-study button. Pages
 * and button styling come from WelcomeViewModel, whose message and logo-reload streams drive a
 * progress dialog and a logo refresh. Joining reports the choice to the activity-scoped
 * InitialConfigurationViewModel, shows progress through the shared NavViewModel and pops this
 * screen, while back press closes the whole activity.
 */
package com.lorvirix.axon.flask.ui.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.fragment.findNavController

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.dialogs.FlaskProgressDialog
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationViewModel
import com.lorvirix.axon.flask.ui.nav.NavViewModel
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.observe
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.fragment_welcome.*

import org.koin.android.viewmodel.ext.android.getSharedViewModel
import org.koin.android.viewmodel.ext.android.getViewModel

class WelcomeFragment : Fragment() {

    /**
     * Passed to InitialConfigurationViewModel to say which choice was made; only JOIN_STUDY is
     * sent here.
     */
    enum class UserActions {
        JOIN_STUDY,
        LOGIN
    }

    companion object {
        const val USER_ACTION_EXTRA = "1001"
    }

    private val viewModel by lazy {
        getViewModel<WelcomeViewModel>()
    }

    /**
     * Scoped to the activity, so the progress state outlives this fragment being popped.
     */
    private val navViewModel: NavViewModel by lazy {
        getSharedViewModel<NavViewModel>(from = { activity as ViewModelStoreOwner })
    }

    private val initialConfigurationViewModel: InitialConfigurationViewModel by lazy {
        getSharedViewModel<InitialConfigurationViewModel>(from = { activity as ViewModelStoreOwner })
    }

    /**
     * Created on the first message and then reused for every later one.
     */
    var progressDialog: FlaskProgressDialog? = null


    /**
     * Order matters: the choice is recorded and progress shown before the pop, so the next
     * destination finds both in place.
     */
    private fun joinStudy() {
        initialConfigurationViewModel.processWelcomeUserInteraction(UserActions.JOIN_STUDY)
        navViewModel.showProgress("")
        findNavController().popBackStack()
    }

    private fun loadOrgLogo(){
        // Prefers a logo file stored on the device and falls back to the bundled drawable when it
        // is missing.
        val localLogo = AppUtils.getLocalOrgLogo(context)

        if( localLogo.exists() ){
            Picasso.with(context).load(localLogo)
                    .into(studyLogo)
        } else {
            Picasso.with(context).load(R.drawable.logo_lorvirix)
                    .into(studyLogo)
        }
    }

    private fun showProgressDialog(message: String, isCancellable: Boolean) {

        if (progressDialog == null) {
            progressDialog = FlaskProgressDialog.fullScreenDialog(requireContext())
        }

        progressDialog?.createDetailOnly(message, isCancellable)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Tied to this fragment's lifecycle, so back press finishes the activity only while this
        // screen is active.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            requireActivity().finish()
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Clears any progress left showing, for example after returning to this screen.
        navViewModel.hideProgress()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        joinStudyButton.background = viewModel.getStudyConfiguration().joinStudyButtonDrawable
        joinStudyButton.setOnClickListener{
            joinStudy()
        }

        // Attach a PagerAdapter to the ViewPager.
        val pagerAdapter = WelcomeAdapter(childFragmentManager)
        pagerAdapter.addFragment(WelcomeIntroFragment())
        viewPager.adapter = pagerAdapter
        // Keeps up to three pages on each side of the current one alive, so swiping does not
        // rebuild them.
        viewPager.offscreenPageLimit = 3

        val studyInformation = viewModel.getStudyInformation()

        // loop through the array and create welcome info fragments
        if( studyInformation != null && studyInformation.size > 0 ){
            // remove previous information
            pagerAdapter.clearAncillaryFragments()
            // Clearing first keeps the intro page at index 0, and the info pages follow it in list
            // order.
            for ( info in studyInformation ) {
                val infoFragment = WelcomeInfoFragment.newInstance(
                    info.id, info.title, info.content, info.isHtml, info.webLink)
                pagerAdapter.addFragment(infoFragment)
            }
            pagerAdapter.notifyDataSetChanged()

            // Inside this branch the intro page plus at least one info page always give a count of
            // at least 2.
            if ( pagerAdapter.count > 1 ) {
                pageIndicator.configureIndicator(16, 16, 10, 17)
                pageIndicator.setViewPager(viewPager)
                pageIndicator.setIndicatorColor(viewModel.getStudyConfiguration().colorPrimary)
                pageIndicator.setUnselectedIndicatorColor(ContextCompat.getColor(requireContext(), R.color.light_grey))
            }
        }

        observe(viewModel.message) {
            // Each message replaces the dialog text; the user cannot cancel it.
            showProgressDialog(it, false)
        }

        observe(viewModel.loadOrgLogo) {
            loadOrgLogo()
        }

        // The initial load; later reloads come from the observer above.
        loadOrgLogo()
    }
}
