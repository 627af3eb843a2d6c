/*
 * Builds the sorted step list for a task from its step references. Only expanded references become
 * steps, and any that fail type lookup in createStep are logged and skipped. Top-level steps are
 * sorted by order. Each form item is then attached to its parent FormStep, looked up by id, and
 * each form's items are sorted. Form items are left out of the returned list and reach callers
 * only through their parent's formItems.
 */
package com.lorvirix.axon.model.researchstack

import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException
import com.lorvirix.axon.model.step.FormStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.task.Task
import com.lorvirix.cortex.model.primitives.ObjectId

import java.util.Collections

internal class StepFactory : AxonObjectFactory() {

    /**
     * Equal orders give 0. Otherwise the orders are compared as doubles, so orders 2 and 10 give
     * -1. Collections.sort is stable, so steps with equal order keep their reference order.
     */
    private val stepComparator = object: Comparator<Step> {
        override fun compare(step1: Step, step2: Step): Int {

            if (step1.order == step2.order)
                return 0;

            return if (step1.order.toDouble() > step2.order.toDouble()) 1 else -1;
        }
    }

    fun getExpandedSteps(task: Task): MutableList<Step> {
        val steps : MutableList<Step> = mutableListOf()
        val formItems : MutableList<Step> = mutableListOf()
        val formStepsMap : MutableMap<ObjectId, FormStep> = mutableMapOf()

        for (stepRef in task.getSteps())
        {
            // Unexpanded references give null and are skipped by the also block below.
            val obj =
                    if (stepRef.isExpanded)
                stepRef.expandedObjectReference
             else null

            obj?.also {

                try {
                    val step = createStep(it)

                    if (step.isFormItem)
                    {
                        formItems.add(step)
                    }
                    else {
                        steps.add(step)
                        if (step is FormStep)
                        {
                            formStepsMap.put(step.id, step)
                        }
                    }

                } catch (e: InstanceObjectTypeNotFoundException) {
                    e.printStackTrace()
                }

            }
        }

        Collections.sort(steps, stepComparator)

        // attach the form items to their parent form steps
        for (i in formItems.indices) {
            val formItem = formItems.get(i)
            val parentRef = formItem.parentStep
            // A form item whose parent is not a FormStep of this task finds no entry and is
            // dropped without notice.
            val formItemParent = formStepsMap.get(parentRef.id)

            formItemParent?.let {
                it.addFormItem(formItem);
            }
        }

        //sort the formItems by order
        for (step in formStepsMap.values) {

            // Items are sorted only after all of them are attached, so they end up in order
            // whatever order their references had.
            Collections.sort(step.formItems, stepComparator)
        }

        return steps
    }
}
