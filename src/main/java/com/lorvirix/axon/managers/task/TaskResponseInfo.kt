/*
 * Gson-populated task summary whose getters turn the raw string count and nested id object into
 * typed values.
 */
package com.lorvirix.axon.managers.task

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.lorvirix.cortex.model.primitives.ObjectId

class TaskResponseInfo {
    @SerializedName("completedCount")
    private val completedCount: String? = null

    @SerializedName("_id")
    private val taskInfo: JsonObject? = null

    @SerializedName("taskResponse")
    val taskResponseId: String? = null

    /**
     * A null count gives 0, and non-numeric text throws NumberFormatException.
     */
    val taskCompletedCount: Int?
        get() = completedCount?.let { completedCount!!.toInt() } ?: 0

    val taskId: ObjectId
        get() {
            // Throws if taskInfo or its "_id" entry is missing.
            val id = taskInfo!!.get("_id").asString
            return ObjectId(id)
        }
}
