/*
 * Predicate that is true when a flow rule's dependency is non-null.
 */
package com.lorvirix.axon.managers.task

import com.lorvirix.axon.model.group.TaskAssignment

private object FlowRuleHasDependency : Function1<TaskAssignment.FlowRule, Boolean> {
    override fun invoke(flowRule: TaskAssignment.FlowRule): Boolean = flowRule.dependency != null
}
