package com.lorvirix.axon.flask.models

import android.net.Uri

/**
 * A signed consent document as listed to the user: its local file and the signing date, already
 * formatted.
 */
data class Consent(val name: String, val uri: Uri, val signedDate: String)
