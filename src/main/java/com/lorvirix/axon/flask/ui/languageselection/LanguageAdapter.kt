package com.lorvirix.axon.flask.ui.languageselection

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.toLocale

/**
 * languages, containing initial ordered list of supported language codes
 */
class LanguageAdapter(private val languages: List<String>,
                      private val currentLocaleSelected: String?,
                      private val localeChangeListener: (languageCode: String) -> Unit) :
        RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    /**
     * This is the row tapped by the user, or -1 until the first tap.
     */
    private var selectedPosition = -1

    /**
     * keeps the initialPosition of the exact currentSelectedLocale
     */
    private var initialPosition = -1
    /**
     * saves the initialPosition of the exact currentSelectedLocale for view recycling without a duplicate intialPosition
     */
    private var savedInitialPosition = -1


    override fun getItemCount(): Int {
        return languages.size
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.bind(languages[position], localeChangeListener, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val languageView = LayoutInflater.from(parent.context).inflate(R.layout.language_item_row, parent, false)
        return LanguageViewHolder(languageView)
    }


    inner class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val languageInDefaultLocaleView: TextView = view.findViewById(R.id.languageInDefaultLocale)
        private val languageView: TextView = view.findViewById(R.id.language)
        private val checkmarkView: ImageView = view.findViewById(R.id.checkmark)

        fun bind(languageCode: String, changeListener: (languageCode: String) -> Unit, position: Int) {

            // keeps the initial position so the adapter knows that this is the one to be displayed
            // without trying to determine it by user interaction
            val locale = languageCode.toLocale()
            // The first name is in the device default locale and the second in the language
            // itself. Some languages name themselves in lowercase.
            languageInDefaultLocaleView.text = locale.displayName.capitalize()
            languageView.text = locale.getDisplayName(locale).capitalize()

            // The current locale is recorded on the first bind whose code matches. After that,
            // only rebinds of that same row take the first branch, until a row is tapped.
            if (currentLocaleSelected != null && languageCode == currentLocaleSelected &&
                    (savedInitialPosition == -1 || (savedInitialPosition == position && selectedPosition == -1))) {
                initialPosition = position
                savedInitialPosition = initialPosition
            } else {
                initialPosition = -1
            }

            // After any tap, notifyDataSetChanged rebinds the current-locale row through the else
            // branch, so only the tapped row stays checked.
            if (position == selectedPosition || initialPosition != -1) {
                checkmarkView.visibility = VISIBLE
            } else {
                checkmarkView.visibility = GONE
            }

            itemView.setOnClickListener {
                selectedPosition = adapterPosition
                // This rebinds every row so the previously checked row clears. The listener runs
                // after the selection is stored.
                notifyDataSetChanged()
                changeListener(languageCode)
            }
        }
    }
}
