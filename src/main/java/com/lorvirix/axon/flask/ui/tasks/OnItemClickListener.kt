/*
 * Callback that a task row calls with its task when the row is tapped.
 */
package com.lorvirix.axon.flask.ui.tasks

import com.lorvirix.axon.model.task.Task

interface OnItemClickListener {

    fun onClick(task: Task)
}
