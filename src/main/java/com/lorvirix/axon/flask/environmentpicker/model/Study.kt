/*
 * Gson model of one study, where the JSON _id maps to id; being Serializable, it can be put in a
 * Bundle.
 */
package com.lorvirix.axon.flask.environmentpicker.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Study(
    @field:SerializedName("_id")
    val id: String,
    @field:SerializedName("c_name")
    val cName: String,
    @field:SerializedName("c_public")
    val cPublic: Boolean,
    @field:SerializedName("object")
    val objectX: String
) : Serializable
