/*
 * Binds one task row: it shows the task name in the given color, tints the radio button and passes
 * taps on to the item's listener.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.widget.CompoundButtonCompat

import com.lorvirix.axon.flask.R

class RowViewHolder(itemView: View, val textColor: Int, val radioButtonColor: Int) : AbstractTaskViewHolder(itemView) {
    val itemContent: TextView = itemView.findViewById(R.id.task_title)
    val radioButton: AppCompatRadioButton = itemView.findViewById(R.id.task_radio_button)

    override fun bind(item: TaskListItem) {
        itemContent.setTextColor(textColor)
        itemContent.text = item.task?.name
        // The button shows as checked only for items built without a click listener.
        radioButton.isChecked = item.itemClickListener == null
        itemView.setOnClickListener {
            // Taps do nothing when no listener is set; with a listener but no task, a
            // NullPointerException is thrown.
            item.itemClickListener?.let { clickHandler ->
                clickHandler.onClick(item.task ?: throw NullPointerException())
            }
        }
        // The tint comes from the adapter, so every row shares one color.
        CompoundButtonCompat.setButtonTintList(radioButton, ColorStateList.valueOf(radioButtonColor))
    }
}
