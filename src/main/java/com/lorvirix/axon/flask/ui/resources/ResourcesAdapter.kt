/*
 * Binds a list of study resources into RecyclerView rows, each showing a title and an icon.
 * `onCreateViewHolder` inflates the row layout and `ResourceHolder` looks up its two views once.
 * `onBindViewHolder` fills them from the list entry. The one `titleColor` given to the constructor
 * colours every title and tints every icon.
 */
package com.lorvirix.axon.flask.ui.resources

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.models.Resource
import com.squareup.picasso.Picasso
import java.io.File

class ResourcesAdapter(val context: Context, val resourcesList: List<Resource>, val titleColor: Int) :
    RecyclerView.Adapter<ResourcesAdapter.ResourceHolder>() {

    override fun getItemCount(): Int = resourcesList.size

    fun getItem(position: Int): Resource {
        return resourcesList[position]
    }


    /**
     * If the resource has an `iconName`, Picasso loads that file from the app's private files
     * directory through `getFileStreamPath`; otherwise it loads the bundled default drawable.
     */
    override fun onBindViewHolder(taskHolder: ResourceHolder, position: Int) {
        val resource = resourcesList[position]
        taskHolder.title.text = resource.title
        taskHolder.title.setTextColor(titleColor)

        if (resource.iconName == null) {
            Picasso.with(context)
                .load(R.drawable.ic_resource)
                .into(taskHolder.icon)
        } else {
            Picasso.with(context)
                .load(File(context.getFileStreamPath(resource.iconName).path))
                .into(taskHolder.icon)
        }
        // The SRC_IN filter is set after either load branch, so the default icon and file icons
        // are all drawn in `titleColor`.
        taskHolder.icon.setColorFilter(PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN))
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ResourceHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.resource_summary_layout, viewGroup, false)
        return ResourceHolder(view)
    }

    /**
     * Looks up the title and icon views once per inflated row, so binding does not repeat
     * `findViewById`.
     */
    class ResourceHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.resource_title)
        val icon: ImageView = view.findViewById(R.id.resource_icon)
    }
}
