/*
 * Adapts a fixed list of TaskListItem entries to a RecyclerView. It picks a header or row layout
 * for each entry from its isHeader flag and leaves binding to each holder's bind method.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.flask.R

class TasksAdapter(private val data: List<TaskListItem>, val textColor: Int, val radioButtonColor: Int) : RecyclerView.Adapter<AbstractTaskViewHolder>() {

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ROW = 1
    }

    /**
     * Headers map to 0 and every other entry maps to 1; onCreateViewHolder branches on that same
     * value.
     */
    override fun getItemViewType(position: Int): Int {
        return when (data[position].isHeader) {
            true -> TYPE_HEADER
            else -> TYPE_ROW
        }
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(viewHolder: AbstractTaskViewHolder, position: Int) {
        viewHolder.bind(data[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractTaskViewHolder {
        val holder: AbstractTaskViewHolder
        // Any view type other than TYPE_HEADER falls through to a task row.
        if (viewType == TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.section, parent, false)
            holder = SectionViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.task_summary_layout, parent, false)
            // Each row gets the adapter's two colors, so all rows share one text color and one
            // radio tint.
            holder = RowViewHolder(view, textColor, radioButtonColor)
        }
        return holder
    }
}
