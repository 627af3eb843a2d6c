/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.task

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import org.researchstack.backbone.R
import org.researchstack.backbone.result.StepResult
import org.researchstack.backbone.result.TaskResult
import org.researchstack.backbone.step.FormStep
import org.researchstack.backbone.step.QuestionStep
import org.researchstack.backbone.step.Step
import org.researchstack.backbone.task.Task
import org.researchstack.backbone.ui.ViewWebDocumentActivity
import org.researchstack.backbone.ui.callbacks.StepCallbacks
import org.researchstack.backbone.ui.permissions.PermissionListener
import org.researchstack.backbone.ui.permissions.PermissionMediator
import org.researchstack.backbone.ui.permissions.PermissionResult
import org.researchstack.backbone.ui.step.body.StepBody
import org.researchstack.backbone.ui.step.fragments.ReviewStepLayout
import org.researchstack.backbone.ui.step.fragments.ReviewStepRowClickHandler
import org.researchstack.backbone.ui.step.layout.StepLayout
import org.researchstack.backbone.ui.step.layout.SurveyStepLayout
import org.researchstack.backbone.utils.LocaleUtils
import java.util.Date

/**
 * Runs a task: shows its steps one at a time (each step's layout inside a StepFragment), moves
 * through the task on the layouts' callbacks, and finishes with RESULT_OK and the TaskResult
 * under [EXTRA_TASK_RESULT]. A TaskResult under the same extra in the launch intent prefills the
 * answers.
 */
open class TaskActivity : AppCompatActivity(), StepCallbacks, PermissionMediator, ReviewStepRowClickHandler {

    companion object {
        const val EXTRA_TASK = "TaskActivity.ExtraTask"
        const val EXTRA_TASK_RESULT = "TaskActivity.ExtraTaskResult"
        const val EXTRA_COLOR_PRIMARY = "TaskActivity.ExtraColorPrimary"
        const val EXTRA_COLOR_PRIMARY_DARK = "TaskActivity.ExtraColorPrimaryDark"
        const val EXTRA_COLOR_ACCENT = "TaskActivity.ExtraColorAccent"
        const val EXTRA_PRINCIPAL_TEXT_COLOR = "TaskActivity.ExtraPrincipalTextColor"
        const val EXTRA_SECONDARY_TEXT_COLOR = "TaskActivity.ExtraSecondaryTextColor"
        const val EXTRA_ACTION_FAILED_COLOR = "TaskActivity.ExtraActionFailedColor"

        private const val STATE_TASK = "TaskActivity.StateTask"
        private const val STATE_ANSWERS = "TaskActivity.StateAnswers"
        private const val STATE_PATH = "TaskActivity.StatePath"
        private const val STATE_EDITED = "TaskActivity.StateEdited"
        private const val STATE_REVIEW = "TaskActivity.StateReview"
        private const val REQUEST_PERMISSIONS = 0x5253

        fun newIntent(context: Context, task: Task): Intent =
            Intent(context, TaskActivity::class.java).putExtra(EXTRA_TASK, task)

        /** Colours for the steps: primary/primaryDark for the bars, the rest for the step views. */
        fun themeIntent(intent: Intent, primary: Int, primaryDark: Int, accent: Int, primaryText: Int,
                        secondaryText: Int, navigation: Int) {
            intent.putExtra(EXTRA_COLOR_PRIMARY, primary)
                .putExtra(EXTRA_COLOR_PRIMARY_DARK, primaryDark)
                .putExtra(EXTRA_COLOR_ACCENT, accent)
                .putExtra(EXTRA_PRINCIPAL_TEXT_COLOR, primaryText)
                .putExtra(EXTRA_SECONDARY_TEXT_COLOR, secondaryText)
                .putExtra(EXTRA_ACTION_FAILED_COLOR, navigation)
        }
    }

    protected lateinit var task: Task
    /** Every result given so far, also of steps left by going back; prefills revisited steps. */
    protected lateinit var answers: TaskResult
    /** The steps visited, first to current. */
    private val path = ArrayList<Step>()
    private var current: Step? = null
    private var currentLayout: Any? = null
    /** The view of the current step, taken by the StepFragment. */
    var currentView: View? = null
        private set
    private var shownAt = Date()
    /** The step being edited from [reviewStep], or null. */
    private var edited: Step? = null
    private var reviewStep: Step? = null
    private var navigating = false
    private var permissionListener: PermissionListener? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.rsb_task_container })
        task = (savedInstanceState?.getSerializable(STATE_TASK) ?: intent.getSerializableExtra(EXTRA_TASK)) as Task
        answers = (savedInstanceState?.getSerializable(STATE_ANSWERS) ?: intent.getSerializableExtra(EXTRA_TASK_RESULT))
            as? TaskResult ?: TaskResult(task.identifier)
        task.steps.forEach { applyTheme(it) }
        applyBarColors()

        val visited = savedInstanceState?.getStringArrayList(STATE_PATH)
        if (visited != null && visited.isNotEmpty()) {
            visited.mapNotNullTo(path) { task.getStepWithIdentifier(it) }
            reviewStep = savedInstanceState.getString(STATE_REVIEW)?.let { task.getStepWithIdentifier(it) }
            val editedStep = savedInstanceState.getString(STATE_EDITED)?.let { task.getStepWithIdentifier(it) }
            if (editedStep != null && reviewStep != null) showStep(editedStep, true) else showStep(path.last(), false)
        } else {
            val first = task.getStepAfterStep(null, answers)
            if (first == null) {
                finishTask()
                return
            }
            path.add(first)
            showStep(first, false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // the step views save first: layouts store their answers with ACTION_NONE
        super.onSaveInstanceState(outState)
        outState.putSerializable(STATE_TASK, task)
        outState.putSerializable(STATE_ANSWERS, answers)
        outState.putStringArrayList(STATE_PATH, ArrayList(path.map { it.identifier }))
        outState.putString(STATE_EDITED, edited?.identifier)
        outState.putString(STATE_REVIEW, reviewStep?.identifier)
    }

    private fun applyBarColors() {
        if (intent.hasExtra(EXTRA_COLOR_PRIMARY)) {
            supportActionBar?.setBackgroundDrawable(ColorDrawable(intent.getIntExtra(EXTRA_COLOR_PRIMARY, 0)))
        }
        if (intent.hasExtra(EXTRA_COLOR_PRIMARY_DARK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = intent.getIntExtra(EXTRA_COLOR_PRIMARY_DARK, 0)
        }
    }

    /** Copies the themed colours onto the step (and a form's questions); unthemed keeps the defaults. */
    private fun applyTheme(step: Step) {
        with(intent) {
            if (hasExtra(EXTRA_COLOR_PRIMARY)) step.primaryColor = getIntExtra(EXTRA_COLOR_PRIMARY, 0)
            if (hasExtra(EXTRA_COLOR_ACCENT)) step.colorSecondary = getIntExtra(EXTRA_COLOR_ACCENT, 0)
            if (hasExtra(EXTRA_PRINCIPAL_TEXT_COLOR)) step.principalTextColor = getIntExtra(EXTRA_PRINCIPAL_TEXT_COLOR, 0)
            if (hasExtra(EXTRA_SECONDARY_TEXT_COLOR)) step.secondaryTextColor = getIntExtra(EXTRA_SECONDARY_TEXT_COLOR, 0)
            if (hasExtra(EXTRA_ACTION_FAILED_COLOR)) step.actionFailedColor = getIntExtra(EXTRA_ACTION_FAILED_COLOR, 0)
        }
        if (step is FormStep) step.formSteps.forEach { applyTheme(it) }
    }

    /** The fragment showing the current step. */
    fun getCurrentFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.rsb_task_container)

    /** A hidden question is not shown: its body records the default answer and the task moves on. */
    private fun isAnsweredHidden(step: Step): Boolean =
        step is QuestionStep && step !is FormStep && step.isHidden &&
            StepBody::class.java.isAssignableFrom(step.stepBodyClass)

    private fun showStep(step: Step, edit: Boolean) {
        navigating = false
        current = step
        edited = if (edit) step else null
        shownAt = Date()
        val previous = answers.getStepResult(step.identifier)

        if (!edit && isAnsweredHidden(step)) {
            val body = SurveyStepLayout.createBody(step as QuestionStep, previous)
            onSaveStep(StepCallbacks.ACTION_NEXT, step, body.getStepResult(false))
            return
        }

        val layoutClass = step.stepLayoutClass
        val layout: Any = layoutClass.getConstructor(Context::class.java).newInstance(this)
        currentLayout = layout
        when (layout) {
            is StepLayout -> {
                layout.setCallbacks(this)
                layout.initialize(step, previous)
                layout.isEditView(edit)
                currentView = layout.layout
            }
            is ReviewStepLayout -> {
                reviewStep = step
                layout.clickHandler = this
                layout.taskResult = resultUpTo(step)
                layout.setTaskSteps(task.steps)
                layout.setCallbacks(this)
                layout.initialize(step, previous)
                layout.isEditView(edit)
                currentView = layout.layout
            }
            else -> throw IllegalStateException(layoutClass.name + " is not a step layout")
        }
        title = if (step.stepTitle != 0) LocaleUtils.getLocalizedString(this, step.stepTitle) else step.title ?: ""
        supportFragmentManager.beginTransaction()
            .replace(R.id.rsb_task_container, StepFragment())
            .commitNowAllowingStateLoss()
    }

    /** The results of the visited steps before [limit] (all when null), in visiting order. */
    protected fun resultUpTo(limit: Step?): TaskResult {
        val result = TaskResult(task.identifier)
        result.startDate = answers.startDate
        for (step in path) {
            if (limit != null && step.identifier == limit.identifier) break
            result.setStepResultForStep(step, answers.getStepResult(step.identifier))
        }
        return result
    }

    private fun store(step: Step, result: StepResult<*>?) {
        if (result != null && step.identifier == current?.identifier) {
            result.startDate = shownAt
            result.setEndDate(Date())
        }
        answers.setStepResultForStep(task.getStepWithIdentifier(step.identifier) ?: step, result)
    }

    /** Runs a move after the current callback has returned; one move at a time. */
    private fun navigate(move: () -> Unit) {
        if (navigating) return
        navigating = true
        handler.post(move)
    }

    override fun onSaveStep(action: Int, step: Step, result: StepResult<*>?) {
        val isCurrent = step.identifier == current?.identifier
        if (isCurrent && edited != null && action == StepCallbacks.ACTION_PREV) {
            // going back from an edited step drops the edit
            navigate { backToReview() }
            return
        }
        if (result != null || action == StepCallbacks.ACTION_NEXT || action == StepCallbacks.ACTION_EDIT_SAVE) {
            store(step, result)
        }
        if (!isCurrent) return
        when (action) {
            StepCallbacks.ACTION_NEXT -> navigate { if (edited != null) backToReview() else goForward(step) }
            StepCallbacks.ACTION_EDIT_SAVE -> navigate { backToReview() }
            StepCallbacks.ACTION_PREV -> navigate { goBack(step) }
        }
    }

    /** Whether saving [step] ends the task. */
    protected open fun endsTask(step: Step): Boolean = step.isCompletionStep

    private fun goForward(step: Step) {
        val next = if (endsTask(step)) null else task.getStepAfterStep(step, answers)
        if (next == null) {
            finishTask()
        } else {
            path.add(next)
            showStep(next, false)
        }
    }

    private fun goBack(step: Step) {
        var target = task.getStepBeforeStep(step, answers)
        while (target != null && isAnsweredHidden(target)) {
            target = task.getStepBeforeStep(target, answers)
        }
        if (target == null) {
            onCancelStep()
            return
        }
        val id = target.identifier
        val index = path.indexOfLast { it.identifier == id }
        if (index >= 0) {
            while (path.size > index + 1) path.removeAt(path.size - 1)
        } else {
            path.clear()
            path.add(target)
        }
        showStep(target, false)
    }

    private fun backToReview() {
        (currentLayout as? StepLayout)?.setRemoveFromBackStack(true)
        val review = reviewStep
        if (review == null) {
            navigating = false
            return
        }
        showStep(review, false)
    }

    private fun finishTask() {
        val result = resultUpTo(null)
        result.setEndDate(Date())
        onTaskFinished(result)
        setResult(RESULT_OK, Intent().putExtra(EXTRA_TASK_RESULT, result))
        finish()
    }

    /** Called with the final result just before the activity returns it. */
    protected open fun onTaskFinished(result: TaskResult) {}

    override fun onCancelStep() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onEditCancelStep() {
        (currentLayout as? StepLayout)?.setCancelEditMode(true)
        (currentLayout as? ReviewStepLayout)?.setCancelEditMode(true)
        navigate { backToReview() }
    }

    override fun setActionbarVisible(visible: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(visible)
    }

    override fun onSkipStep(step: Step, currentResult: StepResult<*>?, modifiedResult: StepResult<*>?) {
        store(step, modifiedResult)
        if (step.identifier == current?.identifier) {
            navigate { if (edited != null) backToReview() else goForward(step) }
        }
    }

    override fun onStepTappedForEdition(step: Step, result: StepResult<Any>) {
        val target = task.getStepWithIdentifier(step.identifier) ?: return
        showStep(target, true)
    }

    override fun onImageCaptureStepTappedForFullScreen(step: Step, imageUrl: String) {
        startActivity(ViewWebDocumentActivity.newIntentForContent(this, step.title, imageUrl))
    }

    /** The layout decides: it saves with ACTION_PREV, or consumes the press. */
    override fun onBackPressed() {
        when (val layout = currentLayout) {
            is StepLayout -> layout.isBackEventConsumed()
            is ReviewStepLayout -> layout.isBackEventConsumed()
            else -> super.onBackPressed()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun checkIfShouldShowRequestPermissionRationale(permission: String): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(this, permission)

    override fun requestPermissions(vararg permissions: String) {
        requestPermissions(currentLayout as? PermissionListener, *permissions)
    }

    override fun requestPermissions(listener: PermissionListener?, vararg permissions: String) {
        permissionListener = listener
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSIONS) {
            permissionListener?.onPermissionGranted(PermissionResult(permissions, grantResults))
        }
    }
}
