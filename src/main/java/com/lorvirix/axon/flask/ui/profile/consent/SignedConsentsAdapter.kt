/*
 * Binds a list of Consent items to rows that show the name and signing date, with optional
 * checkboxes for picking several documents. The selection is kept by adapter position in a sparse
 * array that holds only checked positions. toggleCheckboxes shows or hides the boxes and clears
 * the selection when hiding them, and getSelectedDocumentUris maps the stored positions back to
 * URIs.
 */
package com.lorvirix.axon.flask.ui.profile.consent

import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.models.Consent

internal class SignedConsentsAdapter constructor(
    private val context: Context,
    private val consentUriList: List<Consent>,
    private val checkboxColor: Int, private val textColor: Int
) : RecyclerView.Adapter<SignedConsentsAdapter.ConsentHolder>() {

    /**
     * Only checked positions are stored: a position is put on check and deleted on uncheck, so the
     * array's size equals the number of selected rows.
     */
    private val selectedDocuments = SparseBooleanArray()
    private val selectedDocumentCount: Int
        get() = selectedDocuments.size()
    private var showCheckboxes: Boolean = false

    fun getDocumentUriAtPosition(position: Int): Uri {
        return consentUriList[position].uri
    }

    override fun getItemCount(): Int {
        return consentUriList.size
    }

    fun getSelectedDocumentUris(): List<Uri> {
        // SparseBooleanArray keeps its keys in ascending order, so the URIs come back in list
        // order. For example, if rows 2 and 0 are checked, the result holds the URIs of item 0 and
        // then item 2.
        val selectedDocuments = ArrayList<Uri>(selectedDocumentCount)
        for (i in 0 until selectedDocumentCount) {
            selectedDocuments.add(consentUriList[this.selectedDocuments.keyAt(i)].uri)
        }
        return selectedDocuments
    }

    fun areCheckboxesVisible(): Boolean {
        return showCheckboxes
    }

    fun toggleCheckboxes(show: Boolean) {
        showCheckboxes = show
        // if removing checkboxes, clear previously selected documents
        if (!showCheckboxes) {
            selectedDocuments.clear()
        }
        // Rebinds every row so that each checkbox's visibility and checked state match the new
        // mode.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ConsentHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.signed_consent_row_layout, viewGroup, false)
        return ConsentHolder(itemView)
    }

    override fun onBindViewHolder(holder: ConsentHolder, position: Int) {
        val consentFile = consentUriList[position]
        holder.consentTitle.text = consentFile.name
        holder.consentTitle.setTextColor(textColor)
        holder.consentDate.text = consentFile.signedDate
        holder.consentDate.setTextColor(textColor)

        CompoundButtonCompat.setButtonTintList(holder.consentCheckbox, ColorStateList.valueOf(checkboxColor))
        holder.consentCheckbox.visibility = if (showCheckboxes) View.VISIBLE else View.GONE
        // A recycled holder still carries its old listener, so it is removed first. Otherwise
        // setting isChecked would fire it and flip the selection for this position.
        holder.consentCheckbox.setOnCheckedChangeListener(null)
        holder.consentCheckbox.isChecked = selectedDocuments.get(holder.adapterPosition)
        // The listener ignores the checked flag and simply flips membership. It reads
        // adapterPosition at click time rather than using the position it was bound with.
        holder.consentCheckbox.setOnCheckedChangeListener { _, _ ->
            if (selectedDocuments.get(holder.adapterPosition, false)) {
                selectedDocuments.delete(holder.adapterPosition)
            } else {
                selectedDocuments.put(holder.adapterPosition, true)
            }
        }
    }

    internal class ConsentHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {
        val consentCheckbox: CheckBox = rowView.findViewById(R.id.consent_checkbox)
        val consentTitle: TextView = rowView.findViewById(R.id.consent_title)
        val consentDate: TextView = rowView.findViewById(R.id.consent_date)
    }
}
