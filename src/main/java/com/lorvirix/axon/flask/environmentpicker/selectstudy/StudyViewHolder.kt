/*
 * Fills one row with the study's cName and reports taps on the row with that study.
 */
package com.lorvirix.axon.flask.environmentpicker.selectstudy

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.model.Study

class StudyViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) {

    fun bind(study: Study, listener: (Study) -> Unit) {
        itemView.findViewById<TextView>(R.id.study).text = study.cName
        // Each bind replaces the click listener, so a recycled row reports only its current study.
        itemView.setOnClickListener { listener(study) }
    }
}
