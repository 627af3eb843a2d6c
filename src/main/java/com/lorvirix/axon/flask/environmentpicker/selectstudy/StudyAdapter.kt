/*
 * Shows Study items in a RecyclerView, sorted by cName, and passes the tapped Study to the
 * listener given to the constructor. Each row is inflated from study_list_item and filled by
 * StudyViewHolder.bind. Calling setStudies replaces the whole list and redraws every row.
 */
package com.lorvirix.axon.flask.environmentpicker.selectstudy

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.model.Study

class StudyAdapter (val listener: (Study) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<Study> = emptyList()

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as StudyViewHolder).bind(items[position], listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.study_list_item, parent, false)
        return StudyViewHolder(view)
    }

    fun setStudies(studies: List<Study>) {
        this.items = studies.sortedBy { it.cName }
        notifyDataSetChanged()
    }
}
