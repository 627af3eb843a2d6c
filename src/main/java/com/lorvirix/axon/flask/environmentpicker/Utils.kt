/*
 * Extension helpers for input views. One passes an EditText's text to a callback after every
 * change. The other hides the soft keyboard for the window that a view belongs to.
 */
package com.lorvirix.axon.flask.environmentpicker

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Extension function to simplify setting an afterTextChanged action to EditText components.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // A null Editable becomes the string "null" here, not an empty string.
            afterTextChanged.invoke(editable.toString())
        }

        // The before and on-change hooks are left empty, so only finished edits reach the
        // callback.
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // A flags value of 0 adds no extra conditions to the hide request.
    imm.hideSoftInputFromWindow(windowToken, 0)
}
