/*
 * Shows a review screen with a Next button and a RecyclerView. The list starts with a header built
 * from the review step's title and question, followed by the task's steps and their results. The
 * framework passes the RSReviewStep to initialize, which wires the list and the submit bar.
 * taskResult may arrive before or after initialize, and whichever comes second rebuilds the list
 * through updateRecyclerViewAdapter. Callbacks receive ACTION_NEXT on submit and ACTION_PREV on
 * back.
 */
package com.lorvirix.axon.model.researchstack.steps.review

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepInternalHeader
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults
import org.researchstack.backbone.result.StepResult
import org.researchstack.backbone.result.TaskResult
import org.researchstack.backbone.step.Step
import org.researchstack.backbone.ui.callbacks.StepCallbacks
import org.researchstack.backbone.ui.step.fragments.ReviewStepLayout
import org.researchstack.backbone.ui.step.fragments.ReviewStepRowClickHandler
import org.researchstack.backbone.ui.views.SubmitBar
import org.researchstack.backbone.utils.LocaleUtils

@SuppressLint("ViewConstructor")
class RSReviewLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
    ) : ConstraintLayout(context, attrs, defStyleAttr), ReviewStepLayout {

    private lateinit var step: RSReviewStep
    private var taskSteps: List<Step>? = null
    private var callbacks: StepCallbacks? = null

    private val adapter: ReviewStepAdapter = ReviewStepAdapter()


    /**
     * Passed straight to the adapter, so rows can report clicks whenever it is set.
     */
    override var clickHandler: ReviewStepRowClickHandler? = null
        set(value) {
            adapter.clickHandler = value
            field = value
        }

    override var taskResult: TaskResult? = null
        set(value) {
            if (adapter.clickHandler == null) {
                Log.d(
                    "REVIEW",
                    "Warning, no clickHandler is set, did you set a ReviewStepRowClickHandler? You will not receive click events."
                )
            }
            field = value
            // step is lateinit and unset until initialize runs. Reading it earlier would throw, so
            // the rebuild waits for initialize, which checks taskResult itself.
            if (this::step.isInitialized) {
                updateRecyclerViewAdapter()
            }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.md_layout_review_step, this, true)
    }

    private fun updateRecyclerViewAdapter() {
        val stepsAndResults: MutableMap<Step, StepResult<*>?>? =
            if (taskResult != null) {
                // Drops hidden steps and steps whose class name ends in RSGoogleFitPermissionsStep
                // or RSReviewStep, so the review never lists itself. A class with a null canonical
                // name, such as an anonymous one, is kept unless it is hidden. filter returns a
                // LinkedHashMap, so the cast holds and the original step order is kept.
                taskResult!!.stepsAndResults.filter {
                    !(it.key.isHidden
                            || (it.key::class.java.canonicalName?.endsWith("RSGoogleFitPermissionsStep")
                        ?: false)
                            || (it.key::class.java.canonicalName?.endsWith("RSReviewStep")
                        ?: false))
                } as MutableMap<Step, StepResult<*>?>
            } else {
                null
            }

        //add first entry, the review step header
        val itemList = ArrayList<StepAndResults>()
        // The header row always comes first, so three listed steps give four items.
        val headerStep = ReviewStepInternalHeader().apply {
            title = step.title ?: ""
            question = step.question ?: ""
        }
        itemList.add(StepAndResults(headerStep, StepResult(headerStep)))
        stepsAndResults?.forEach {
            itemList.add(
                if (it.value != null) {
                    StepAndResults(it.key, it.value!! as StepResult<Any>)
                } else {
                    // A step with no recorded result gets an empty StepResult, so every row has a
                    // non-null result.
                    StepAndResults(it.key, StepResult(it.key))
                }
            )
        }
        //logging
        Log.d(
            "REVIEW",
            "UpdateRecyclerViewAdapter() -> Submitting Data to Adapter with ${itemList.size} (including 1 header)"
        )

        //update the adapter
        adapter.submitList(itemList)
    }

    /**
     * taskSteps is only stored and returned; the list is built from taskResult alone.
     */
    override fun getTaskSteps(): List<Step>? {
        return taskSteps
    }

    override fun initialize(step: Step?, result: StepResult<*>?) {
        // Fails for a null step or any step that is not an RSReviewStep.
        this.step = step as RSReviewStep
        //wire up views
        val submitBar = findViewById<SubmitBar>(R.id.submit_bar)
        val recyclerView = findViewById<RecyclerView>(R.id.reviewStepRecyclerView)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerView.adapter = adapter

        //set up submit bar
        submitBar.negativeActionView.visibility = View.GONE
        // With the negative action hidden, Next is the only button. Its text is localized and
        // tinted with the step's secondary colour.
        submitBar.setPositiveTitle(LocaleUtils.getLocalizedString(context, R.string.rsb_next))
        submitBar.setPositiveTitleColor(step.colorSecondary)
        submitBar.setPositiveAction(View.OnClickListener {
            // The result is null because this step records no answer of its own, which matches
            // getStepResult.
            callbacks?.onSaveStep(StepCallbacks.ACTION_NEXT, step, null)
            submitBar.clearActions()
        })

        //if already we already have data, submit everything to the adapter
        if (taskResult != null) {
            // Covers a taskResult set before initialize, when its setter skipped the rebuild.
            updateRecyclerViewAdapter()
        }
    }


    override fun setTaskSteps(taskSteps: List<Step>?) {
        this.taskSteps = taskSteps
    }

    override fun setCallbacks(callbacks: StepCallbacks?) {
        this.callbacks = callbacks
    }

    override val layout: View
        get() = this

    override fun getStepResult(): StepResult<*>? {
        return null
    }

    /**
     * The edit-mode, cancel-edit and back-stack flags are ignored by this layout.
     */
    override fun isEditView(isEditView: Boolean) {
    }

    override fun setCancelEditMode(isCancelEdit: Boolean) {
    }

    override fun isBackEventConsumed(): Boolean {
        // Reports ACTION_PREV, then returns false to say the back event was not consumed.
        callbacks?.onSaveStep(StepCallbacks.ACTION_PREV, step, null)
        return false
    }

    override fun setRemoveFromBackStack(removeFromBackStack: Boolean) {
    }
}
