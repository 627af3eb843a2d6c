/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.step.fragments

import android.view.View
import org.researchstack.backbone.result.StepResult
import org.researchstack.backbone.result.TaskResult
import org.researchstack.backbone.step.Step
import org.researchstack.backbone.ui.callbacks.StepCallbacks

/** A step layout that lists the task's answers so far and lets the user edit them. */
interface ReviewStepLayout {
    var clickHandler: ReviewStepRowClickHandler?
    var taskResult: TaskResult?
    val layout: View

    fun getTaskSteps(): List<Step>?
    fun setTaskSteps(taskSteps: List<Step>?)
    fun initialize(step: Step?, result: StepResult<*>?)
    fun setCallbacks(callbacks: StepCallbacks?)
    fun getStepResult(): StepResult<*>?
    fun isEditView(isEditView: Boolean)
    fun setCancelEditMode(isCancelEdit: Boolean)
    fun isBackEventConsumed(): Boolean
    fun setRemoveFromBackStack(removeFromBackStack: Boolean)
}
