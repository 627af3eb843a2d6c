/*
 * Data class pairing fetched tasks with the task assignments returned alongside them.
 */
package com.lorvirix.axon.managers.task

import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.task.Task

data class FetchTasksResponse(val tasks: List<Task>,
                         val flowRules: List<TaskAssignment>)
