/*
 * Mutable data class holding available and completed task lists, either of which may be null.
 */
package com.lorvirix.axon.managers.task

import com.lorvirix.axon.model.task.Task

data class TasksResult(var availableTasks: List<Task>?,
                       var completedTasks: List<Task>?)
