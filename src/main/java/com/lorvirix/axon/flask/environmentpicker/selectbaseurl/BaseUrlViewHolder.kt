/*
 * Fills one list row with the BaseUrl name and makes a tap anywhere on the row call the listener
 * with that item.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.BaseUrl

class BaseUrlViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind (baseUrl:BaseUrl, listener: (BaseUrl) -> Unit) = with(itemView) {
        itemView.findViewById<TextView>(R.id.base_url).text = baseUrl.name
        setOnClickListener { listener(baseUrl) }
    }
}
