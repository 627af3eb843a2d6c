/*
 * Holds one health sample and turns it into JSON for upload. Builder gathers the type, dates,
 * value, device and source, and build() copies the type, subtype and unit from the chosen
 * HealthDataType into the record. equals and hashCode compare all eight constructor fields. toJson
 * writes the content-derived uuid, the type fields, the value and the formatted dates, then
 * optional source and device objects, and toJsonArray does this for each record of a list in
 * order.
 */
package com.lorvirix.axon.managers.uploader.gfit.model

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.contextobjects.CortexParser
import java.text.ParseException
import java.util.Date
import java.util.UUID

class HealthRecord(
    val type: String?,
    val subType: String?,
    val start: Date?,
    val end: Date?,
    val data: String?,
    val device: SampleDevice?,
    val source: SampleDataSource?,
    val unit: String?
) {
    /**
     * Data classes compare by value and print each field, so equals, hashCode and uuid all see
     * every field of device and source.
     */
    data class SampleDataSource(val name: String?, val bundle: String? = null)
    data class SampleDevice(val uuid: String?, val manufacturer: String?, val model: String?)

    // Derived from the record's content, so equal records share the same id, and 128 bits keep
    // distinct records apart
    val uuid: String
        get() = UUID.nameUUIDFromBytes("$type|$subType|${start?.time}|${end?.time}|$data|$device|$source|$unit".toByteArray()).toString()

    class Builder {
        private var dataType: HealthDataType? = null
        private var start: Date? = null
        private var end: Date? = null
        private var data: String? = null
        private var device: SampleDevice? = null
        private var source: SampleDataSource? = null
        private var unit: String? = null

        // Builder has no other unit setter, so the unit always follows the last type set.
        fun setHealthType(dataType: HealthDataType): Builder {
            this.dataType = dataType
            this.unit = dataType.unit
            return this
        }

        fun setStartDate(date: Date?): Builder {
            this.start = date
            return this
        }

        fun setEndDate(date: Date?): Builder {
            this.end = date
            return this
        }

        fun setData(value: String?): Builder {
            // Null becomes an empty string, so c_data is "" here, but stays JSON null if setData
            // is never called.
            this.data = value ?: ""
            return this
        }

        // A device is created even when all three arguments are null, and toJson then emits an
        // empty c_device object.
        fun setDevice(uuid: String?, manufacturer: String?, model: String?): Builder {
            this.device = SampleDevice(uuid, manufacturer, model)
            return this
        }

        fun setSource(name: String?, bundle: String?): Builder {
            this.source = SampleDataSource(name, bundle)
            return this
        }

        // Without setHealthType, type, subtype and unit are all null.
        fun build(): HealthRecord {
            return HealthRecord(dataType?.type, dataType?.subType, start, end, data, device, source, unit)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rather than using is makes a subclass instance never equal to a
        // HealthRecord.
        if (javaClass != other?.javaClass) return false

        other as HealthRecord

        if (type != other.type) return false
        if (subType != other.subType) return false
        // Date equality compares millisecond time, matching the start?.time used in uuid.
        if (start != other.start) return false
        if (end != other.end) return false
        if (data != other.data) return false
        if (device != other.device) return false
        if (source != other.source) return false
        if (unit != other.unit) return false

        return true
    }

    /**
     * Keep the fields in step with equals and with uuid, which c_uuid comes from.
     */
    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + (subType?.hashCode() ?: 0)
        result = 31 * result + (start?.hashCode() ?: 0)
        result = 31 * result + (end?.hashCode() ?: 0)
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + (device?.hashCode() ?: 0)
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (unit?.hashCode() ?: 0)
        return result
    }


    fun toJson(cortexParser: CortexParser): JsonObject {
        val json = JsonObject()
        // uuid is recomputed from the content on each call, so edits are not possible but repeated
        // calls give the same value.
        json.addProperty(HealthDataUUID, uuid)
        json.addProperty(HealthDataType, type)
        json.addProperty(HealthDataSubtype, subType)
        json.addProperty(HealthDataData, data)

        try {
            // A missing date is written as an empty string, while a ParseException leaves the key
            // out entirely and only logs.
            val startDate = start?.let { cortexParser.stringFromDate(it, DateParseFormat.Long) } ?: ""
            json.addProperty(HealthDataStartDate, startDate)
        } catch (e: ParseException) {
            Log.e(TAG, "Start date cannot be parsed", e)
        }

        try {
            val endDate = end?.let { cortexParser.stringFromDate(it, DateParseFormat.Long) } ?: ""
            json.addProperty(HealthDataEndDate, endDate)
        } catch (e: ParseException) {
            Log.e(TAG, "End date cannot be parsed: ", e)
        }

        //Additional properties
        source?.also { source ->
            val sampleJson = JsonObject()
            // Absent name or bundle keys are skipped, yet c_source is still added, possibly as an
            // empty object.
            source.name?.also { sampleJson.addProperty(HealthDataSourceName, it) }
            source.bundle?.also { sampleJson.addProperty(HealthDataSourceBundle, it) }
            json.add(HealthDataSource, sampleJson)
        }

        device?.also {
            val sampleJson = JsonObject()
            // The device uuid is stored under the key UDID.
            it.uuid?.also { sampleJson.addProperty(HealthDataDeviceUDID, it) }
            it.model?.also { sampleJson.addProperty(HealthDataDeviceModel, it) }
            it.manufacturer?.also { sampleJson.addProperty(HealthDataDeviceManufacturer, it) }
            json.add(HealthDataDevice, sampleJson)
        }

        return json
    }

    companion object {
        const val TAG = "HealthSample"

        /**
         * One JSON object per record, in list order; duplicates are kept.
         */
        fun toJsonArray(cortexParser: CortexParser, data: List<HealthRecord>): JsonArray {
            val jsonArray = JsonArray()
            data.forEach {
                jsonArray.add(it.toJson(cortexParser))
            }
            return jsonArray
        }

        //Mandatory properties
        const val HealthDataUUID = "c_uuid"
        /**
         * c_uuid, c_type, c_subtype and c_data are always written; c_start and c_end are written
         * unless formatting throws.
         */
        const val HealthDataType = "c_type"
        const val HealthDataSubtype = "c_subtype"
        const val HealthDataStartDate = "c_start"
        const val HealthDataEndDate = "c_end"
        const val HealthDataData = "c_data"

        //Additional properties
        const val HealthDataSource = "c_source"
        const val HealthDataSourceName = "name"
        const val HealthDataSourceBundle = "bundle"
        const val HealthDataDevice = "c_device"
        const val HealthDataDeviceUDID = "UDID"
        const val HealthDataDeviceModel = "model"
        const val HealthDataDeviceManufacturer = "manufacturer"
    }
}
