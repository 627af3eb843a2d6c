/*
 * Plain holder for filtered tasks and a string-keyed map of task assignments.
 */
package com.lorvirix.axon.managers.task

import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.task.Task

class FilteringResult(val tasks: List<Task>,
                      val flowRulesByTask: Map<String, TaskAssignment>)
