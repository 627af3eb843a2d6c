/*
 * Serializable holder of a uri, url, file name and optional signed date, assembled through a
 * mutable Builder.
 */
package com.lorvirix.axon.model.study

import android.net.Uri
import java.io.Serializable
import java.util.Date

class SignedConsentInfo(val uri: Uri, val url: String, val fileName: String, val signedDate:Date?) : Serializable {
    data class Builder (
        var uri: Uri? = null,
        var url: String? = null,
        var filename: String? = null,
        var date: Date? = null) {

        fun build() : SignedConsentInfo {
            // Throws NullPointerException if uri, url or filename was never set; only date may
            // stay null.
            return SignedConsentInfo(uri!!, url!!, filename!!, date)
        }
    }
}
