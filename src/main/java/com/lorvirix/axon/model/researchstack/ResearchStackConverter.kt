/*
 * Turns an Axon task into a ResearchStack task. StepFactory first expands and sorts the steps,
 * then one of three paths is chosen. Consent tasks go to RSConsentConverter after their review
 * step is prepared. Tasks with branch references become a BranchManagedTask navigated by
 * AxonBranchManager over the same steps. All other tasks become a plain OrderedTask, and
 * RSStepConverter does the step conversion.
 */
package com.lorvirix.axon.model.researchstack

import android.content.Context

import com.lorvirix.axon.managers.branch.AxonBranchManager
import com.lorvirix.axon.model.researchstack.tasks.BranchManagedTask
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.task.ConsentTask
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.cortex.model.primitives.Reference

import org.researchstack.backbone.task.OrderedTask
import org.researchstack.backbone.task.Task

/**
 * Converts Axon tasks into ResearchStack tasks.
 */

class ResearchStackConverter constructor(private val context: Context) {

    /**
     * The branches are checked in order, so a consent task that also has branches still takes the
     * consent path. A non-consent task with one or more branch references becomes navigable.
     */
    fun convertLorvirixTaskToRSTask(mdTask: com.lorvirix.axon.model.task.Task): org.researchstack.backbone.task.Task {

        val mdSteps = StepFactory().getExpandedSteps(mdTask)
        return when {
            mdTask.type == TaskType.Consent -> convertToRsConsentTask(mdTask as ConsentTask, mdSteps)
            mdTask.getBranches().size > 0 -> convertToRsNavigableTask(mdTask.id.stringRepresentation(), mdSteps, mdTask.getBranches())
            else -> convertToRsOrderedTask(mdTask.id.stringRepresentation(), mdSteps)
        }
    }

    private fun convertToRsOrderedTask(identifier: String, mdSteps: List<Step>): org.researchstack.backbone.task.Task {

        return OrderedTask(identifier, RSStepConverter().convertLorvirixStepsToRsSteps(mdSteps))
    }

    private fun convertToRsNavigableTask(identifier: String, mdSteps: List<Step>, branches: List<Reference>):
            BranchManagedTask {

        return BranchManagedTask(identifier, RSStepConverter().convertLorvirixStepsToRsSteps(mdSteps), AxonBranchManager(mdSteps, branches))
    }

    private fun convertToRsConsentTask(task: ConsentTask, mdSteps: List<Step>): org.researchstack.backbone.task.Task {

        var consentReviewStep: ConsentReviewStep? = null

        // Only the first ConsentReviewStep is used, since the loop breaks after it. If there is
        // none, no review identifier is set and conversion still goes ahead.
        for (step in mdSteps) {

            if (step is ConsentReviewStep) {

                consentReviewStep = step

                // The task's HTML review content is copied only when present, so the step's own
                // content is otherwise left unchanged.
                if (task.hasHtmlReviewContent()) {
                    consentReviewStep.htmlReviewContent = task.htmlReviewContent
                }
                break
            }
        }
        consentReviewStep?.let {
            // The identifier is recorded on the task before RSConsentConverter runs, so the
            // converter can find the review step.
            task.setConsentReviewIdentifier(it.id.stringRepresentation())
        }

        return RSConsentConverter().createRSConsentTaskFromMDConsentTask(context, task, mdSteps)
    }

}
