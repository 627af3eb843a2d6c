/*
 * Pairs a data type with a time range, keyed by type and millisecond bounds.
 */
package com.lorvirix.axon.managers.uploader.gfit.model

import java.util.Date

class UploadBlock(val dataType: HealthDataType, val from: Date, val to: Date) {
    val id: String
        get() = "${dataType}_${from.time}_${to.time}"
}
