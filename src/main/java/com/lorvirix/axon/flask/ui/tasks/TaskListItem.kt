/*
 * One list entry, either a header with a label or a row with a task and an optional listener;
 * fields that the chosen constructor doesn't set stay null or false.
 */
package com.lorvirix.axon.flask.ui.tasks

import com.lorvirix.axon.model.task.Task

/**
 * View types must be header or task item.
 * */
class TaskListItem {
    constructor(task: Task, itemClickListener: OnItemClickListener? = null) {
        this.task = task
        this.itemClickListener = itemClickListener
    }
    constructor(isHeader: Boolean = false, label: String) {
        this.isHeader = isHeader
        this.label = label
    }
    var isHeader: Boolean = false
    var task: Task? = null
    var label: String? = null
    var itemClickListener: OnItemClickListener? = null
}
