/*
 * Shows the study's tasks in a RecyclerView and launches the activity for a task when the user
 * picks one. A shared TasksViewModel starts loading in onCreate, and the LiveData observers
 * registered in onViewCreated turn its events into list rebuilds, toasts, progress dialogs or
 * activities started for result. Those activities report back through onActivityResult, which
 * passes the result to viewModel.handleActivityResult. The resumeForBackground flag is set in
 * onStop and cleared in onActivityResult, so onResume refreshes the list only after a plain trip
 * to the background. The upload dialog is hidden in onPause and dismissed in onDestroy.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.dialogs.FlaskFullscreenProgressDialog
import com.lorvirix.axon.flask.dialogs.FlaskUploadProgressDialog
import com.lorvirix.axon.flask.ui.error.FormErrorActivity
import com.lorvirix.axon.flask.ui.error.ServerErrorActivity
import com.lorvirix.axon.flask.ui.main.MainViewModel
import com.lorvirix.axon.flask.ui.nav.NavViewModel
import com.lorvirix.axon.flask.ui.tasks.consent.ConsentCompleteActivity
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.task.Task
import com.lorvirix.cortex.model.primitives.ObjectId

import kotlinx.android.synthetic.main.fragment_tasks.*
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class TasksFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set true in onStop and false in onActivityResult. onResume reads it and then resets it, so
     * the list is refreshed at most once per return from the background.
     */
    var resumeForBackground: Boolean = false

    private val axon: MDAxon by inject()
    private val mainViewModel: MainViewModel by sharedViewModel()
    private val viewModel: TasksViewModel by sharedViewModel()
    private val navViewModel: NavViewModel by sharedViewModel()
    private val preferences: PatientAppPreferences by inject()

    /**
     * Both dialogs are created lazily on first access, so they must not be touched before the
     * fragment has a context and an activity.
     */
    private val fullscreenProgress: FlaskFullscreenProgressDialog by lazy { FlaskFullscreenProgressDialog(requireContext()) }
    private val flaskUploadProgress: FlaskUploadProgressDialog  by lazy { FlaskUploadProgressDialog.dialog(requireActivity()) }

    //region [Lifecycle]
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_tasks, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once per fragment instance and not on each view recreation. The data it loads
        // reaches the screen only through the observers added in onViewCreated.
        viewModel.fetchData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Android delivers onActivityResult before onResume. Clearing the flag here keeps onResume
        // from refreshing again after a launched activity (task, consent or error screen) returns.
        resumeForBackground = false
        viewModel.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onStop() {
        super.onStop()
        navViewModel.hideProgress()
        resumeForBackground = true
    }

    override fun onResume() {
        super.onResume()

        // The global progress bar matches the view model's loading state at resume time. If there
        // is no context, the label falls back to an empty string.
        if (viewModel.isLoading) {
            navViewModel.showProgress(context?.getLocalizedString(preferences.preferredLocale, R.string.main_loading_data) ?: "")
        } else {
            navViewModel.hideProgress()
        }

        if (resumeForBackground) {
            resumeForBackground = false
            refreshTasks()
        }

        // Texts are re-read on every resume, so a locale chosen in preferences while this screen
        // was away is applied when the user comes back.
        updateStringsFromLocale()
    }

    override fun onPause() {
        super.onPause()
        // This only hides the dialog. The dismiss path in showUploadProgressDialog checks
        // isShowing, so a hidden dialog is dismissed in onDestroy.
        if (flaskUploadProgress.isShowing) flaskUploadProgress.hide()
    }

    override fun onDestroy() {
        // Dismissed before super so the dialog window is released while the activity still exists.
        flaskUploadProgress.dismiss()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Button and tint colors come from the study configuration, not from the theme.
        refreshButton.background = viewModel.getStudyConfiguration().principalColorButtonDrawable
        refreshButton.setTextColor(viewModel.getStudyConfiguration().whiteToSecondaryColorStateList)
        refreshButton.setOnClickListener { refreshTasks() }

        retryButton.background = viewModel.getStudyConfiguration().principalColorButtonDrawable
        retryButton.setTextColor(viewModel.getStudyConfiguration().whiteToSecondaryColorStateList)
        retryButton.setOnClickListener { retry() }

        ImageViewCompat.setImageTintList(tasksErrorImage, ColorStateList.valueOf(viewModel.getStudyConfiguration().colorPrimary))

        swipeLayout.setColorSchemeColors(viewModel.getStudyConfiguration().colorPrimary)
        swipeLayout.setOnRefreshListener(this)

        // Row content never changes the RecyclerView's own size, so the adapter is simply replaced
        // in showTasks.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        addObservers()
    }

    //endregion

    //region [SwipeRefreshLayout.OnRefreshListener]

    override fun onRefresh() {
        viewModel.refreshTasks()
    }

    //endregion

    //region [Members]

    private fun addObservers() {
        // Each stream maps to one handler. showToast, showTasks and launchServerErrorNotification
        // also close the upload dialog as a side effect.
        observe(viewModel.reloading) { reload(it) }
        observe(viewModel.message) { showToast(it) }
        observe(viewModel.unexpectedError) { showUnexpectedError() }
        observe(viewModel.serverError) { launchServerErrorNotification(it) }
        observe(viewModel.studyNotFound) { showStudyNotFound() }
        observe(viewModel.showUploadProgress) { showUploadProgressDialog(it) }
        observe(viewModel.consentLauncher) { launchConsentComplete(it) }
        observe(viewModel.selectedTask)    { launchTask(it) }
        observe(viewModel.availableTasks)  { showTasks(it) }
        observe(viewModel.refreshMain)     { refreshMain() }
        observe(viewModel.retrySignUp)     { retrySignUp() }
        observe(viewModel.formErrorNotification)  { launchFormErrorNotification(it) }
        observe(viewModel.launchLogin)        { navViewModel.navigateToLogin()  }
        // A true value reveals the content and a false value shows the retry panel.
        observe(viewModel.assetsDownloadedSuccessfully) { if (it) onAssetsDownloaded() else onAssetsDownloadFault() }
    }

    private fun launchConsentComplete(objectId: ObjectId) {
        val intent = Intent(activity, ConsentCompleteActivity::class.java)
        intent.putExtra("study_object_id", objectId)
        // The request codes are 11 for tasks, 23 for server error, 24 for consent and 25 for form
        // error. handleActivityResult tells results apart by these codes.
        startActivityForResult(intent, 24)
    }

    private fun launchFormErrorNotification(msg: String) {
        // The generic form-error text comes first, then a blank line, then the specific message.
        val fullMessage = "${requireContext().getLocalizedString(preferences.preferredLocale, R.string.form_error_generic_msg)}\n\n$msg"
        val intent = Intent(requireContext(), FormErrorActivity::class.java)
        intent.putExtra("extra_error_show_cancel_key", true)
        intent.putExtra("extra_form_error_msg", fullMessage)
        startActivityForResult(intent, 25)
    }

    private fun launchServerErrorNotification(source: Int) {
        // The upload dialog is closed before the error screen opens. The last task result travels
        // with the intent.
        showUploadProgressDialog(false)
        val result = viewModel.getLastTaskResult()
        val intent = Intent(requireActivity(), ServerErrorActivity::class.java)
        intent.putExtra("TaskActivity.ExtraTaskResult", result)
        intent.putExtra("extras_server_error_source", source)
        startActivityForResult(intent, 23)
    }

    private fun launchTask(selectedTask: TasksViewModel.TaskLauncher) {
        selectedTask.run {
            // TaskLauncher bundles the task, request code and theme colors, which are unpacked
            // into the private overload at the bottom.
            launchTask(task, requestCode, colorPrimary, colorPrimaryDark, colorSecondary, principalTextColor, secondaryTextColor, actionFailedColor)
        }
    }

    private fun onAssetsDownloadFault() {
        // The error panel appears only if tasks are already listed and the view still exists. The
        // message is replaced with the image-download error, and Retry is shown in place of
        // Refresh.
        if (viewModel.availableTasks.value?.isNotEmpty() == true && tasksErrorContainer != null) {
            tasksErrorMsg.text = requireContext().getLocalizedString(preferences.preferredLocale, R.string.fragment_tasks_image_downloading_error_text)
            refreshButton.visibility = View.GONE
            retryButton.visibility = View.VISIBLE
            tasksErrorContainer.visibility = View.VISIBLE
        }
    }

    private fun onAssetsDownloaded() {
        tasksContainer?.visibility = View.VISIBLE
        // Uses hide rather than dismiss, so the same lazily built dialog instance can be shown
        // again.
        if (fullscreenProgress.isShowing) {
            fullscreenProgress.hide()
        }
    }

    private fun refreshMain() {
        // Reloads this fragment's tasks and the tabs held by the shared MainViewModel.
        viewModel.fetchTasks(false)
        mainViewModel.refreshTabs()
    }

    private fun refreshTasks() {
        // Clears the error panel before asking the view model for fresh tasks. Swipe-to-refresh
        // skips this step and calls onRefresh directly.
        tasksErrorContainer.visibility = View.GONE
        onRefresh()
    }

    private fun reload(refreshing: Boolean) {
        // Posting defers the change until the view has been laid out, so the spinner state applies
        // even when set right after creation.
        swipeLayout.post { swipeLayout.isRefreshing = refreshing }
    }

    private fun retry() {
        // Retry downloads only the assets again. Refresh is the path that refetches tasks.
        tasksErrorContainer?.visibility = View.GONE
        viewModel.fetchAssets()
    }

    private fun retrySignUp() {
        // Nothing happens unless both the last task and its result are present. The task reopens
        // with its previous result under request code 11, the same code as a fresh launch.
        viewModel.getLastTask()?.let { task ->
            viewModel.getLastTaskResult()?.let { taskResult ->
                val intent = axon.getTaskActivityIntent(requireContext(), task, taskResult)
                val config = viewModel.getStudyConfiguration()
                axon.themeTaskIntent(intent, config.colorPrimary, config.colorPrimaryDark, config.colorSecondary,
                    config.principalTextColor, config.secondaryTextColor, config.actionFailedColor)
                startActivityForResult(intent, 11)
            }
        }
    }

    private fun showStudyNotFound() {
        // Uses plain getString, so this text follows the system locale rather than the preferred
        // one.
        showToast(getString(R.string.main_no_study_text))
        // Finishing the activity ends the app flow when there is no study to show.
        requireActivity().finish()
    }

    private fun showTasks(tasks: List<Task>) {
        if (tasks.isNotEmpty()) {
            val onClickItem = object : OnItemClickListener {
                override fun onClick(task: Task) {
                    // Taps are ignored while a refresh is running.
                    if (swipeLayout.isRefreshing) {
                        return
                    }
                    val config = viewModel.getStudyConfiguration()
                    viewModel.setLastTask(task)
                    launchTask(task, 11,
                        config.colorPrimary, config.colorPrimaryDark, config.colorSecondary, config.principalTextColor, config.secondaryTextColor, config.actionFailedColor)
                }
            }

            // Example: 2 available and 1 completed task give five rows: Available header, t1, t2,
            // Completed header, c1. Only available rows get the click listener. The Completed
            // header is left out when no tasks are completed.
            val finalList = mutableListOf<TaskListItem>()
            val completedTasks: List<Task> = viewModel.getCompletedTasks()

            val localeCode = preferences.preferredLocale
            finalList.add(TaskListItem(true, requireContext().getLocalizedString(localeCode, R.string.fragment_tasks_section_title_available)))
            finalList.addAll(tasks.map { TaskListItem(it, onClickItem) })

            if (completedTasks.isNotEmpty()) {
                finalList.add(TaskListItem(true, requireContext().getLocalizedString(localeCode, R.string.fragment_tasks_section_title_completed)))
                finalList.addAll(completedTasks.map { TaskListItem(it) })
            }

            tasksContainer?.visibility = View.VISIBLE
            tasksErrorContainer.visibility = View.GONE
            recyclerView.adapter = TasksAdapter(finalList, viewModel.getStudyConfiguration().principalTextColor, viewModel.getStudyConfiguration().colorPrimary)
        } else {
            // An empty available list hides the content and shows the error panel, even when
            // completed tasks exist.
            tasksContainer?.visibility = View.GONE
            tasksErrorContainer.visibility = View.VISIBLE
        }
        // The upload dialog is closed in both branches.
        showUploadProgressDialog(false)
    }

    private fun showToast(message: String) {
        showUploadProgressDialog(false)
        // Also stops the swipe spinner, so a message ends any visible refresh.
        reload(false)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    private fun showUnexpectedError() {
        showToast(getString(R.string.main_general_error_text))
        // The toast is shown before the activity is finished.
        requireActivity().finish()
    }

    private fun showUploadProgressDialog(show: Boolean) {
        if (show) {
            flaskUploadProgress.show()
        } else {
            // The isShowing guard makes repeated hide requests harmless.
            if (flaskUploadProgress.isShowing) {
                flaskUploadProgress.dismiss()
            }
        }
    }

    private fun updateStringsFromLocale() {
        requireContext().run {
            tasksErrorMsg?.text = getLocalizedString(preferences.preferredLocale, R.string.fragment_tasks_no_tasks_text)
            retryButton?.text = getLocalizedString(preferences.preferredLocale, R.string.retry_button_text)
            refreshButton?.text = getLocalizedString(preferences.preferredLocale, R.string.fragment_tasks_no_tasks_button_text)
        }
        // The dialog refreshes its own texts for the new locale.
        flaskUploadProgress.onLocaleChanged()
    }

    private fun launchTask(task: Task, requestCode: Int, colorPrimary: Int, colorPrimaryDark: Int, colorSecondary: Int,
                           principalTextColor: Int, secondaryTextColor: Int, actionFailedColor: Int) {

        // The intent is nullable. When it is null, no activity starts and the tap has no visible
        // effect.
        val intent = axon.getTaskActivityIntent(requireContext(), task)

        intent?.let {
            axon.themeTaskIntent(it, colorPrimary, colorPrimaryDark, colorSecondary,
                       principalTextColor,  secondaryTextColor, actionFailedColor)
            startActivityForResult(it, requestCode)
        }
    }

    //endregion
}
