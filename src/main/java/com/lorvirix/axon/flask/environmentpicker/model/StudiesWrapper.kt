/*
 * Gson model of a studies list; the JSON data field maps to studies, alongside hasMore and the
 * object type.
 */
package com.lorvirix.axon.flask.environmentpicker.model

import com.google.gson.annotations.SerializedName

data class StudiesWrapper(
    @field:SerializedName("data")
    val studies: List<Study>,
    @field:SerializedName("hasMore")
    val hasMore: Boolean,
    @field:SerializedName("object")
    val objectX: String
)
