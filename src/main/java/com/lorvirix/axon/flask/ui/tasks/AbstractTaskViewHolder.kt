/*
 * Base holder type that lets one adapter bind headers and task rows.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class AbstractTaskViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bind(item: TaskListItem)
}
