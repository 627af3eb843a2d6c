/*
 * Inflates main_to_ongoing_call_view into itself and fills it with the bg_mainongoingcall
 * drawable, exposing only a hook for its button's clicks.
 */
package com.lorvirix.axon.flask.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorvirix.axon.flask.R

class MainToOngoingCallView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.main_to_ongoing_call_view, this, true)
        background = resources.getDrawable(R.drawable.bg_mainongoingcall, null)
    }

    /**
     * Looks up mainToOngoingCallButton on each call; a later call replaces the earlier listener,
     * and the lambda receives the clicked view.
     */
    fun setOnButtonClick(lambda: (r:View) -> Unit) {
        val mainToOngoingCallButton = findViewById<Button>(R.id.mainToOngoingCallButton)
        mainToOngoingCallButton.setOnClickListener { lambda(it) }
    }
}
