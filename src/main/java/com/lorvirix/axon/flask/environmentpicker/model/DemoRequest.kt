/*
 * Gson model holding an optional data string and an object type.
 */
package com.lorvirix.axon.flask.environmentpicker.model

import com.google.gson.annotations.SerializedName

data class DemoRequest(
    @field:SerializedName("data")
    val data: String?,
    @field:SerializedName("object")
    val objectX: String
)
