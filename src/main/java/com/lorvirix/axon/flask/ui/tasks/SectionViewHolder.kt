/*
 * Shows a section header's label; if an item has no label, setting null leaves the header text
 * empty.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.flask.R

class SectionViewHolder(itemView: View) : AbstractTaskViewHolder(itemView) {
    val headerTitle: TextView = itemView.findViewById(R.id.section_text)

    override fun bind(item: TaskListItem) {
        headerTitle.text = item.label
    }
}
