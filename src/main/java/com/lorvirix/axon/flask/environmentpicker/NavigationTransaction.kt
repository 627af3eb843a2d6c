/*
 * Pairs a fragment to show with its action string: ADD, PUSH or REPLACE.
 */
package com.lorvirix.axon.flask.environmentpicker

import androidx.fragment.app.Fragment

data class NavigationTransaction(val fragment: Fragment, val action: String)
