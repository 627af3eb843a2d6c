/*
 * Maps a flow rule to its dependency's id; a null dependency throws NullPointerException.
 */
package com.lorvirix.axon.managers.task

import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.cortex.model.primitives.ObjectId

private object FlowRuleDependencyId : Function1<TaskAssignment.FlowRule, ObjectId> {
    override fun invoke(flowRule: TaskAssignment.FlowRule): ObjectId = flowRule.dependency!!.id
}
