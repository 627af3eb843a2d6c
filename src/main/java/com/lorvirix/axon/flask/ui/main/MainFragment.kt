/*
 * Hosts a bottom navigation bar and a ViewPager2 whose pages are read live from the bar's menu.
 * The adapter takes its page count, order and stable ids from that menu, so any change to the menu
 * must be followed by notifyDataSetChanged and a fresh selection to keep bar and pager aligned.
 * Picking a bar item moves the pager and stores the tab id in preferences, and each page change
 * retitles the action bar. LiveData from the shared view models drives the progress display, the
 * tasks badge, error exits, logout, the notification warning and the ongoing-call banner.
 * NavViewModel can request a tab to open, and onResume consumes that request once.
 */
package com.lorvirix.axon.flask.ui.main

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.forEach
import androidx.core.view.forEachIndexed
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.televisit.TelevisitManager
import com.lorvirix.axon.flask.ui.extensions.redirectToLaunchActivity
import com.lorvirix.axon.flask.ui.nav.NavViewModel
import com.lorvirix.axon.flask.ui.profile.ProfileFragment
import com.lorvirix.axon.flask.ui.profile.ProfileViewModel
import com.lorvirix.axon.flask.ui.resources.ResourcesFragment
import com.lorvirix.axon.flask.ui.resources.ResourcesViewModel
import com.lorvirix.axon.flask.ui.tasks.TasksFragment
import com.lorvirix.axon.flask.ui.tasks.TasksViewModel
import com.lorvirix.axon.flask.ui.views.MainToOngoingCallView
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import kotlinx.android.synthetic.main.fragment_main.*
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class MainFragment : Fragment(), BottomNavigationView.OnNavigationItemSelectedListener {

    private val viewModel by sharedViewModel<MainViewModel>()
    private val navViewModel by sharedViewModel<NavViewModel>()
    private val tasksViewModel by sharedViewModel<TasksViewModel>()
    private val profileViewModel by sharedViewModel<ProfileViewModel>()
    private val resourcesViewModel by sharedViewModel<ResourcesViewModel>()
    private val televisitManager by inject<TelevisitManager>()
    private val preferences by inject<PatientAppPreferences>()
    /**
     * Holds a tab title string resource id, not a menu id, because setOpeningTab matches on title
     * ids; the initial 0 matches no branch, and onResume replaces it before it is used.
     */
    private var openingTab: Int? =
        0
    /**
     * Lazy so the dialog is built on its first show, after the fragment is attached; building it
     * during construction would make requireContext throw.
     */
    private val notificationWarningDialog: MaterialDialog by lazy {
        buildWarningDialog(
            R.string.notifications_not_enable_title,
            R.string.notifications_not_enable_content,
            R.string.okay_button_text
        )
    }


    /**
     * Keyed by menu item id, so the adapter and title lookups can go from a menu position to its
     * page; getValue throws NoSuchElementException for any menu item that has no entry here.
     */
    @SuppressLint("UseSparseArrays")
    val menuItems: HashMap<Int, PagerItem> = hashMapOf(
            R.id.menu_tasks to PagerItem(
                    ::TasksFragment, R.string.tab_item_tasks_title, R.id.menu_tasks
            ),
            R.id.menu_resources to PagerItem(
                    ::ResourcesFragment, R.string.tab_item_resources_title, R.id.menu_resources
            ),
            R.id.menu_profile to PagerItem(
                    ::ProfileFragment, R.string.tab_item_profile_title, R.id.menu_profile
            )
    )

    /**
     * Any button press saves the checkbox state, so ticking "don't warn again" and dismissing sets
     * notificationWarningIsChecked, which the notificationWarning observer checks before showing
     * the dialog again.
     */
    private fun buildWarningDialog(title: Int, content: Int, buttonText: Int) =
        MaterialDialog.Builder(requireContext())
        .title(title)
        .content(content)
        .theme(Theme.LIGHT)
        .negativeText(buttonText)
        .onAny { dialog, _ ->
            preferences.notificationWarningIsChecked = dialog.isPromptCheckBoxChecked
        }
        .checkBoxPrompt(getString(R.string.notifications_dont_warn_again), false, null)
        .build()

    /**
     * A menu position is also the pager position, because the adapter reads the same menu; an item
     * that is not in the menu, such as a removed one, ends in the exception below.
     */
    private fun indexOf(menu: Menu, item: MenuItem): Int {
        menu.forEachIndexed { i, menuItem ->
            if (item == menuItem) {
                return i
            }
        }
        throw IllegalArgumentException("item not found in menu: $item")
    }

    /**
     * Reinflating restores every item from the XML, so localized titles and the logged-out removal
     * must be applied again. For example, a logged-out user goes from three items to two, with
     * tasks at 0 and profile at 1; notifyDataSetChanged makes the adapter recount, and
     * setSelectedItemId moves the pager to the bar's selected position.
     */
    private fun refreshBottomTabs() {
        bottomBar.menu.clear()
        bottomBar.inflateMenu(R.menu.menu_main)
        bottomBar.menu.forEach { menuItem ->
            menuItems[menuItem.itemId]?.let {
                menuItem.title = requireContext().getLocalizedString(preferences.preferredLocale, it.titleStringId)
            }
        }
        if (!viewModel.isUserLoggedIn())
            bottomBar.menu.removeItem(R.id.menu_resources)
        mainViewPager.adapter?.notifyDataSetChanged()
        setSelectedItemId(bottomBar.selectedItemId)
    }

    /**
     * Each branch fires the menu item's action, then syncs the bar and pager; a value that matches
     * no title id changes nothing.
     */
    private fun setOpeningTab(){
        when (openingTab) {
            R.string.tab_item_tasks_title -> {
                bottomBar.menu.performIdentifierAction(R.id.menu_tasks, 0)
                setSelectedItemId(R.id.menu_tasks)
            }
            R.string.tab_item_resources_title -> {
                bottomBar.menu.performIdentifierAction(R.id.menu_resources, 0)
                setSelectedItemId(R.id.menu_resources)
            }
            R.string.tab_item_profile_title -> {
                bottomBar.menu.performIdentifierAction(R.id.menu_profile, 0)
                setSelectedItemId(R.id.menu_profile)
            }
        }
    }

    /**
     * The pager jumps without smooth scrolling, so no pages in between are shown on the way.
     */
    private fun setSelectedItemId(itemId: Int) {
        bottomBar.selectedItemId = itemId
        val menu = bottomBar.menu
        val item = bottomBar.menu.findItem(itemId)
        val index = indexOf(menu, item)
        mainViewPager.setCurrentItem(index, false)
    }

    /**
     * Shows the localized error, then closes the hosting activity.
     */
    private fun showConfigError() {
        val context = requireContext()
        showToast(context.getLocalizedString(preferences.preferredLocale, R.string.configuration_error))
        requireActivity().finish()
    }

    /**
     * Unlike showConfigError, this sends the user back to the launch activity.
     */
    private fun showConfigurationError(){
        (activity as AppCompatActivity).redirectToLaunchActivity()
    }

    private fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG)
                .show()
    }

    /**
     * The pager's current position picks the menu item, and its id picks the title resource, so
     * bar and pager must already agree on ordering.
     */
    private fun updateActionbarTitle() {
        val menu = bottomBar.menu
        val item = menu.getItem(mainViewPager.currentItem)
        val itemId = item.itemId
        val context = requireContext()
        val title = context.getLocalizedString(preferences.preferredLocale, menuItems.getValue(itemId).titleStringId)

        (activity as AppCompatActivity).supportActionBar?.title = title
    }

    /**
     * Old badges are removed from every item first, so repeated emissions never stack badges; the
     * new one goes only on the tasks item and shows the plain count, for example "0" when no tasks
     * are available.
     */
    private fun updateBottomBarBadgeValue(themeColor: Int, newTasks: Int) {
        /* Clear old values */
        bottomBar.menu.forEach { menuItem ->
            val itemView: FrameLayout = bottomBar.findViewById<BottomNavigationItemView>(menuItem.itemId)
            val badge = itemView.findViewById<View>(R.id.badgeText)
            if (badge != null) {
                itemView.removeView(badge)
            }
        }
        /* Set the new values */
        val itemView: FrameLayout = bottomBar.findViewById<BottomNavigationItemView>(R.id.menu_tasks)
        val badge = LayoutInflater.from(
            context
        ).inflate(R.layout.view_bottom_navigation_badge, itemView, false)
        val text = badge as TextView
        // The cast relies on the badge layout's background being a GradientDrawable, so it can be
        // tinted with the study colour.
        val shape = text.background as GradientDrawable

        text.text = newTasks.toString()
        shape.setColor(themeColor)

        itemView.addView(badge)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = activity as AppCompatActivity
        val actionBar = context.supportActionBar


        bottomBar.menu.findItem(R.id.menu_tasks)
                ?.title = context.getLocalizedString(preferences.preferredLocale, R.string.tab_item_tasks_title)

        bottomBar.menu.findItem(R.id.menu_resources)
                ?.title = context.getLocalizedString(preferences.preferredLocale, R.string.tab_item_resources_title)

        bottomBar.menu.findItem(R.id.menu_profile)
            ?.title = context.getLocalizedString(preferences.preferredLocale, R.string.tab_item_profile_title)

        // The progress stays shown until tasksViewModel emits hideProgress, which the observer in
        // onViewCreated forwards.
        navViewModel.showProgress(context.getLocalizedString(preferences.preferredLocale, R.string.main_loading_data))

        context.setSupportActionBar(toolbar)

        // Back always finishes the activity instead of popping fragments, and the callback is tied
        // to this fragment's lifecycle.
        context.onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    context.finish()
                }
            }
        )

        // The action bar takes the study configuration's primary colour, the same one used for the
        // badge.
        context.supportActionBar?.setBackgroundDrawable(ColorDrawable(viewModel.getStudyConfiguration().colorPrimary))
    }

    /**
     * Every result goes to all three view models; each one gets the raw request code and decides
     * for itself whether the result applies.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        profileViewModel.handleActivityResult(requestCode, resultCode, data)
        tasksViewModel.handleActivityResult(requestCode, resultCode, data)
        resourcesViewModel.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu runs, and here it is used only to refresh the action bar
        // title.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        updateActionbarTitle()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
            inflater.inflate(R.layout.fragment_main, container, false)

    /**
     * Returning true lets the bar show the item as selected; the id is saved in preferences.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        mainViewPager.setCurrentItem(indexOf(bottomBar.menu, item))
        preferences.currentMainTabId = item.itemId
        return true
    }

    /**
     * The request is read and then cleared, so it acts once and a later resume does not jump back
     * to that tab.
     */
    override fun onResume() {
        super.onResume()
        openingTab = navViewModel.mainFragmentOpeningTab
        if (openingTab != null){
            navViewModel.mainFragmentOpeningTab = null
            setOpeningTab()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hides the activity's toolbar view; onActivityCreated installs this fragment's toolbar as
        // the support action bar.
        requireActivity().findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE

        with(tasksViewModel) {
            observe(hideProgress) { navViewModel.hideProgress() }
            observe(showProgress) { navViewModel.showProgress(it) }
            observe(availableTasks) { updateBottomBarBadgeValue(viewModel.getStudyConfiguration().colorPrimary, it.size) }
            observe(checkNotificationWarning) {
                if (it)
                    viewModel.checkIfNotificationIsDisabled()
            }

        }

        mainViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateActionbarTitle()
            }
        })
        mainViewPager.adapter = MenuPagerAdapter()
        // Swiping is off, so pages change only through the bottom bar, keeping the pager and the
        // selected item in step.
        mainViewPager.isUserInputEnabled = false
        bottomBar.setOnNavigationItemSelectedListener(this)

        try {
            with(viewModel) {
                observe(userLoggedOut) { navViewModel.navigateToLogin() }
                observe(refreshTabs) { refreshBottomTabs() }
                observe(configError) { showConfigError() }
                observe(studyConfigurationError) { showConfigurationError() }
                observe(notificationWarning){
                    if(!(notificationWarningDialog.isShowing) && !preferences.notificationWarningIsChecked)
                        notificationWarningDialog.show()
                }
            }

            with(viewModel) {
                observe(studyConfigurationError) { showConfigurationError() }
            }
        } catch (e: IllegalAccessException) {
            Log.e(TAG, "Study configuration is null. We need to do the initialisation again")
        }

        // Same logged-out rule as refreshBottomTabs, applied to the first menu.
        if (!viewModel.isUserLoggedIn())
            bottomBar.menu.removeItem(R.id.menu_resources)

        mainToOngoingCallBlock.findViewById<TextView>(R.id.mainToOngoingCallTitle).text =
            requireContext().getLocalizedString(preferences.preferredLocale, R.string.mainongoingcall_title)

        mainToOngoingCallBlock.findViewById<Button>(R.id.mainToOngoingCallButton).text =
            requireContext().getLocalizedString(preferences.preferredLocale, R.string.mainongoingcall_button)

        // Tapping the banner asks the view model to reopen the ongoing call screen.
        mainToOngoingCallBlock.setOnButtonClick {
                viewModel.restartOngoingCallActivity()
        }

        // On each call-state emission, the banner shows only while a current call exists and is
        // connected, and hides otherwise.
        observe(televisitManager.currentCallState()) {
            if (televisitManager.currentCall != null && televisitManager.currentCall?.isCallConnected == true) {
                mainToOngoingCallBlock.visibility = View.VISIBLE
            } else {
                mainToOngoingCallBlock.visibility = View.GONE
            }
        }
    }

    /**
     * Pages come from the live menu rather than a fixed list, and menu item ids act as stable page
     * ids. containsItem lets FragmentStateAdapter drop the saved fragment of a page whose menu
     * item has been removed, such as resources after logout.
     */
    inner class MenuPagerAdapter : FragmentStateAdapter(this@MainFragment) {
        private fun getKeyAt(position: Int): Int = bottomBar.menu.getItem(position).itemId

        override fun createFragment(position: Int): Fragment =
                menuItems.getValue(getKeyAt(position)).createFrag()

        override fun getItemCount(): Int = bottomBar.menu.size()

        override fun getItemId(position: Int): Long = getKeyAt(position).toLong()

        override fun containsItem(itemId: Long): Boolean = bottomBar.menu.findItem(itemId.toInt()) != null
    }

    /**
     * Ties a page factory to its title resource and menu id; only createFrag and titleStringId are
     * read here.
     */
    data class PagerItem(val createFrag: () -> Fragment, @StringRes val titleStringId: Int, @IdRes val menuId: Int)

    companion object {
        const val TAG = "MainFragment"
    }

}
