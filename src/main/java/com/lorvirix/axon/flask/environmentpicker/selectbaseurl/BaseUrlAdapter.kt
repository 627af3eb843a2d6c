/*
 * Shows a fixed list of BaseUrl items in a RecyclerView, inflating one base_url_list_item row per
 * entry. Each row's item and the click callback are handed to BaseUrlViewHolder.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.BaseUrl

class BaseUrlAdapter (val items :List<BaseUrl>, val listener:(BaseUrl)->Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates BaseUrlViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BaseUrlViewHolder).bind(items[position], listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return BaseUrlViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.base_url_list_item, parent, false))
    }
}
