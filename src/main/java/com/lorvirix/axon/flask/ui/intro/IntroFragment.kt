/*
 * Runs an onboarding pager. It paints a gradient, builds parallax pages from the layout ids that
 * IntroViewModel emits, and turns the view model's observed streams into UI changes. The action
 * button asks the view model to check whether the intro is complete, and the view model may then
 * ask for a confirmation dialog whose positive answer marks the intro as completed. When
 * hasBeenIntroduced emits true, the shared configuration view model is notified, progress is
 * shown, and the fragment pops itself off the back stack. A canSkipIntro flag is cached so that
 * page changes can restore the skip button's visibility.
 */
package com.lorvirix.axon.flask.ui.intro

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationViewModel
import com.lorvirix.axon.flask.ui.nav.NavViewModel
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.observe
import kotlinx.android.synthetic.main.fragment_intro.view.*
import org.koin.android.ext.android.getKoin
import org.koin.android.viewmodel.ext.android.getSharedViewModel
import org.koin.android.viewmodel.ext.android.getViewModel

class IntroFragment : Fragment(), ViewPager.OnPageChangeListener {

    private val viewModel by lazy {
        getViewModel<IntroViewModel>()
    }

    private val navViewModel by lazy {
        getSharedViewModel<NavViewModel>()
    }

    private val initialConfigurationViewModel by lazy {
        getSharedViewModel<InitialConfigurationViewModel>()
    }

    private val preferences: PatientAppPreferences by lazy {
        getKoin().rootScope.get<PatientAppPreferences>()
    }

    /**
     * Holds the latest value from viewModel.canSkipIntro so that onPageSelected can reapply it
     * when the user leaves the last page; until the first emission it is false, so the skip button
     * stays hidden.
     */
    private var canSkipIntro = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Clears any progress indicator left on the shared nav view model, including the one shown
        // just before the pop below.
        navViewModel.hideProgress()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.backgroundFader.setColors(viewModel.studyConfiguration.gradientPrincipal, viewModel.studyConfiguration.gradientSecondary)

        this.view!!.introActionButton.setOnClickListener {
            viewModel.checkCompleted()
        }

        // The gradient animation only starts when the stored preference allows it; otherwise the
        // colours stay static.
        if (preferences.isBackgroundFaderAnimationEnabled) {
            this.view!!.backgroundFader.startImageLoadingAnimation()
        }

        observe(viewModel.hasBeenIntroduced) { hasBeenIntroduced ->
            if (hasBeenIntroduced) {
                // The configuration view model is told first and progress is shown next, so the
                // flow has a spinner while the navigation below takes effect.
                initialConfigurationViewModel.introDisplayed()
                navViewModel.showProgress("")
                // Notice that we are actually popping the back stack, thus finalizing the flow itself.
                findNavController().popBackStack()
            }
        }
        observe(viewModel.canSkipIntro) { canSkipIntro ->
            this.canSkipIntro = canSkipIntro
            showActionButton(canSkipIntro)
        }
        observe(viewModel.introPages) { introPages ->
            setupIntroPages(introPages)
        }
        // The emitted value is ignored, and every emission builds and shows a new dialog.
        observe(viewModel.askForConfirmation) {
            showConfirmationDialogIfPermissionNotGranted()
        }
        observe(viewModel.updateStatusBar) { color ->
            updateStatusBar(color)
        }
    }

    private fun setupIntroPages(pages: IntArray) {
        view!!.parallaxContainer.apply {
            setLooping(false)
            setOnPageChangeListener(this@IntroFragment)
            // Spreads the IntArray into the vararg, so each id is passed as its own page.
            setupChildren(*pages)
        }
        view!!.pagerIndicator.apply {
            configureIndicator(16, 16, 10, 17)
            // Binds the indicator to the same ViewPager that the parallax container wraps, so the
            // dots follow page changes.
            setViewPager(this@IntroFragment.view!!.parallaxContainer.viewPager)
            setIndicatorColor(ContextCompat.getColor(context, R.color.white))
            setUnselectedIndicatorColor(ContextCompat.getColor(context, R.color.secondary_button_white))
        }
        // Uses a safe call because the button may not be present in the inflated view, in which
        // case no listener is attached. Both buttons use request code 0, so the result handler
        // cannot tell them apart.
        view!!.locationPermissionButton?.setOnClickListener {
            requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    0)
        }

        view!!.cameraPermissionButton?.setOnClickListener {
            requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    0)
        }
    }

    private fun showActionButton(show: Boolean) {
        if (show) {
            view!!.introActionButton.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts
            // when it appears.
            view!!.introActionButton.visibility = View.INVISIBLE
        }
    }

    private fun showConfirmationDialogIfPermissionNotGranted() {
        // The negative button does nothing, which leaves the user on the current page.
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.permissions_confirmation_title)
                .setMessage(R.string.permissions_confirmation_text)
                .setPositiveButton(R.string.permissions_confirmation_positive
                ) { _, _ -> viewModel.introductionCompleted() }
                .setNegativeButton(R.string.permissions_confirmation_negative
                ) { _, _ -> }
                .show()
    }

    private fun updateStatusBar(color: Int) {
        requireActivity().window.statusBarColor = color
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked. An empty array, as returned for a cancelled request,
        // falls through to the toast.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant moves the pager forward exactly one page; for example, from position 2 it
            // goes to 3.
            view!!.parallaxContainer.viewPager.currentItem =
                    view!!.parallaxContainer.viewPager.currentItem + 1
        } else {
            Toast.makeText(context, R.string.intro_permission_required_text, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) = Unit

    override fun onPageScrollStateChanged(state: Int) = Unit

    override fun onPageSelected(position: Int) {
        // With no adapter the count is 0, so size - 1 is -1 and no position matches. With 4 pages,
        // position 3 gets the done label and is made visible even when skipping is not allowed.
        val size = view!!.parallaxContainer.viewPager.adapter?.count ?: 0
        if (position == size - 1) {
            view!!.introActionButton.text = getString(R.string.intro_done_button_label)
            view!!.introActionButton.visibility = View.VISIBLE
        } else {
            view!!.introActionButton.text = getString(R.string.intro_skip_button_text)
            showActionButton(canSkipIntro)
        }
    }
}
