/*
 * Gson model of an error body: the object type plus an optional code and reason.
 */
package com.lorvirix.axon.flask.environmentpicker.model

import com.google.gson.annotations.SerializedName

data class CortexError(
    @field:SerializedName("object")
    val objectX: String,
    @field:SerializedName("code")
    val code: String?,
    @field:SerializedName("reason")
    val reason: String?
)
