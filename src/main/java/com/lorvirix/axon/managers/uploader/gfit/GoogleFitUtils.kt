/*
 * Translates between the app's HealthDataType enum and Google Fit DataType and Field pairs, and
 * handles the Value readings and access options that go with them. The forward mapping folds
 * several enum values onto one DataType (all nutrition kinds, both blood pressure kinds), so the
 * reverse lookup, healthFitDataTypeFromGoogleFitType, also needs the Field to tell them apart.
 * interestedFieldFromHealthDataType supplies that Field for each enum value. getStringFromValue
 * and convertToLorvirixStandarValues read and adjust Value objects, and buildFitnessOptions turns
 * the mapped DataType lists into read and write access requests. The class holds no mutable state;
 * the injected axonUtils is used only in the fallback branch of getStringFromValue.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.util.Log
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.data.Value
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.utils.AxonUtils2

/**
 * Holds no state besides axonUtils, so one instance can serve any number of conversions.
 */
class GoogleFitUtils constructor(private val axonUtils: AxonUtils2) {

    /**
     * convert a [HealthDataType] to its equivalent [DataType]
     */
    fun googleFitDataTypeFromHealthFitDataType(type: HealthDataType): DataType? {
        // This when is an expression over an enum, so Kotlin requires every HealthDataType to be
        // listed; adding a constant to the enum makes this stop compiling until it is mapped here.
        return when (type) {
            HealthDataType.STEP_COUNT_DELTA -> DataType.TYPE_STEP_COUNT_DELTA
            HealthDataType.STEP_COUNT_CADENCE -> DataType.TYPE_STEP_COUNT_CADENCE
            HealthDataType.STEP_COUNT_CUMULATIVE -> DataType.TYPE_STEP_COUNT_CUMULATIVE
            HealthDataType.ACTIVITY_SEGMENT -> DataType.TYPE_ACTIVITY_SEGMENT
            HealthDataType.CALORIES_EXPENDED -> DataType.TYPE_CALORIES_EXPENDED
            HealthDataType.BASAL_METABOLIC_RATE -> DataType.TYPE_BASAL_METABOLIC_RATE
            HealthDataType.POWER_SAMPLE -> DataType.TYPE_POWER_SAMPLE
            HealthDataType.ACTIVITY_SAMPLES -> DataType.TYPE_ACTIVITY_SAMPLES
            HealthDataType.HEART_RATE_BPM -> DataType.TYPE_HEART_RATE_BPM
            HealthDataType.SPEED -> DataType.TYPE_SPEED
            HealthDataType.DISTANCE_DELTA -> DataType.TYPE_DISTANCE_DELTA
            HealthDataType.CYCLING_WHEEL_RPM -> DataType.TYPE_CYCLING_WHEEL_RPM
            HealthDataType.CYCLING_WHEEL_REVOLUTION -> DataType.TYPE_CYCLING_WHEEL_REVOLUTION
            HealthDataType.CYCLING_PEDALING_CUMULATIVE -> DataType.TYPE_CYCLING_PEDALING_CUMULATIVE
            HealthDataType.CYCLING_PEDALING_CADENCE -> DataType.TYPE_CYCLING_PEDALING_CADENCE
            HealthDataType.HEIGHT -> DataType.TYPE_HEIGHT
            HealthDataType.WEIGHT -> DataType.TYPE_WEIGHT
            HealthDataType.BODY_FAT_PERCENTAGE -> DataType.TYPE_BODY_FAT_PERCENTAGE
            // All sixteen nutrition kinds collapse onto TYPE_NUTRITION, so converting back needs
            // the Field name to recover which nutrient was meant.
            HealthDataType.NUTRITION_CALCIUM,
            HealthDataType.NUTRITION_CALORIES,
            HealthDataType.NUTRITION_CHOLESTEROL,
            HealthDataType.NUTRITION_IRON,
            HealthDataType.NUTRITION_POTASSIUM,
            HealthDataType.NUTRITION_SODIUM,
            HealthDataType.NUTRITION_VITAMIN_A,
            HealthDataType.NUTRITION_VITAMIN_C,
            HealthDataType.NUTRITION_TOTAL_FAT,
            HealthDataType.NUTRITION_TRANS_FAT,
            HealthDataType.NUTRITION_UNSATURATED_FAT,
            HealthDataType.NUTRITION_TOTAL_CARBS,
            HealthDataType.NUTRITION_SUGAR,
            HealthDataType.NUTRITION_SATURATED_FAT,
            HealthDataType.NUTRITION_PROTEIN,
            HealthDataType.NUTRITION_MONOUNSATURATED_FAT,
            HealthDataType.NUTRITION_POLYUNSATURATED_FAT,
            HealthDataType.NUTRITION_DIETARY_FIBER -> DataType.TYPE_NUTRITION
            HealthDataType.HYDRATION -> DataType.TYPE_HYDRATION
            // The body and health readings come from HealthDataTypes, not DataType, and their
            // reverse lookup is checked against HealthFields names.
            HealthDataType.HEALTH_BODY_TEMPERATURE -> HealthDataTypes.TYPE_BODY_TEMPERATURE
            HealthDataType.HEALTH_BASAL_BODY_TEMPERATURE -> HealthDataTypes.TYPE_BASAL_BODY_TEMPERATURE
            HealthDataType.HEALTH_BLOOD_GLUCOSE_LEVEL -> HealthDataTypes.TYPE_BLOOD_GLUCOSE
            // Diastolic and systolic share one DataType, so a list holding both yields
            // TYPE_BLOOD_PRESSURE twice.
            HealthDataType.HEALTH_BLOOD_PRESSURE_DIASTOLIC -> HealthDataTypes.TYPE_BLOOD_PRESSURE
            HealthDataType.HEALTH_BLOOD_PRESSURE_SYSTOLIC -> HealthDataTypes.TYPE_BLOOD_PRESSURE
            HealthDataType.HEALTH_MENSTRUATION -> HealthDataTypes.TYPE_MENSTRUATION
            HealthDataType.HEALTH_OVULATION_TEST -> HealthDataTypes.TYPE_OVULATION_TEST
            HealthDataType.HEALTH_OXYGEN_SATURATION -> HealthDataTypes.TYPE_OXYGEN_SATURATION
        }
    }

    /**
     * Convert list of [HealthDataType] to array list of [DataType]
     */
    fun dataTypesArrayFromHealthFitDataType(types: List<HealthDataType>?): ArrayList<DataType> {
        // A null input list returns this empty list rather than null, and output order follows
        // input order.
        val dataTypes = arrayListOf<DataType>()
        if (types != null) {
            for (healthDataType in types) {
                val dataType = googleFitDataTypeFromHealthFitDataType(healthDataType)
                // Only non-null results are added; every branch of the converter returns a type,
                // so the list gets one entry per input, duplicates included.
                dataType?.let {
                    dataTypes.add(dataType)
                }
            }
        }
        return dataTypes
    }

    /**
     * get [HealthDataType] from [DataType] and [Field] de-construction
     */
    fun healthFitDataTypeFromGoogleFitType(type: DataType, field: Field?): HealthDataType? {
        // Compares DataType names case-insensitively in a fixed sequence and returns on the first
        // match, so the step, activity and body types ignore field entirely and may be passed a
        // null field.
        if(type.name.equals(DataType.TYPE_STEP_COUNT_DELTA.name, ignoreCase = true)) { return HealthDataType.STEP_COUNT_DELTA}
        if(type.name.equals(DataType.TYPE_STEP_COUNT_CUMULATIVE.name, ignoreCase = true)) { return HealthDataType.STEP_COUNT_CUMULATIVE}
        if(type.name.equals(DataType.TYPE_STEP_COUNT_CADENCE.name, ignoreCase = true)) { return HealthDataType.STEP_COUNT_CADENCE}
        if(type.name.equals(DataType.TYPE_ACTIVITY_SEGMENT.name, ignoreCase = true)) { return HealthDataType.ACTIVITY_SEGMENT}
        if(type.name.equals(DataType.TYPE_CALORIES_EXPENDED.name, ignoreCase = true)) { return HealthDataType.CALORIES_EXPENDED}
        if(type.name.equals(DataType.TYPE_BASAL_METABOLIC_RATE.name, ignoreCase = true)) { return HealthDataType.BASAL_METABOLIC_RATE}
        if(type.name.equals(DataType.TYPE_POWER_SAMPLE.name, ignoreCase = true)) { return HealthDataType.POWER_SAMPLE}
        if(type.name.equals(DataType.TYPE_ACTIVITY_SAMPLES.name, ignoreCase = true)) { return HealthDataType.ACTIVITY_SAMPLES}
        if(type.name.equals(DataType.TYPE_HEART_RATE_BPM.name, ignoreCase = true)) { return HealthDataType.HEART_RATE_BPM}
        if(type.name.equals(DataType.TYPE_SPEED.name, ignoreCase = true)) { return HealthDataType.SPEED}
        if(type.name.equals(DataType.TYPE_DISTANCE_DELTA.name, ignoreCase = true)) { return HealthDataType.DISTANCE_DELTA}
        if(type.name.equals(DataType.TYPE_CYCLING_WHEEL_RPM.name, ignoreCase = true)) { return HealthDataType.CYCLING_WHEEL_RPM}
        if(type.name.equals(DataType.TYPE_CYCLING_WHEEL_REVOLUTION.name, ignoreCase = true)) { return HealthDataType.CYCLING_WHEEL_REVOLUTION}
        if(type.name.equals(DataType.TYPE_CYCLING_PEDALING_CUMULATIVE.name, ignoreCase = true)) { return HealthDataType.CYCLING_PEDALING_CUMULATIVE}
        if(type.name.equals(DataType.TYPE_CYCLING_PEDALING_CADENCE.name, ignoreCase = true)) { return HealthDataType.CYCLING_PEDALING_CADENCE}
        if(type.name.equals(DataType.TYPE_HEIGHT.name, ignoreCase = true)) { return HealthDataType.HEIGHT}
        if(type.name.equals(DataType.TYPE_WEIGHT.name, ignoreCase = true)) { return HealthDataType.WEIGHT}
        if(type.name.equals(DataType.TYPE_BODY_FAT_PERCENTAGE.name, ignoreCase = true)) { return HealthDataType.BODY_FAT_PERCENTAGE}
        if(type.name.equals(DataType.TYPE_HYDRATION.name, ignoreCase = true)) { return HealthDataType.HYDRATION}
        // A nutrition type with a null field or an unlisted field name matches none of these
        // checks and falls through to the later type checks, then to the log line and null.
        if(type.name.equals(DataType.TYPE_NUTRITION.name, ignoreCase = true)) {
            // The nutrient keys are literal strings, not Field constants, so a spelling that
            // differs from what Google Fit sends makes that nutrient return null.
            if (field?.name.equals("calcium", ignoreCase = true)) { return HealthDataType.NUTRITION_CALCIUM }
            if (field?.name.equals("calories", ignoreCase = true)) { return HealthDataType.NUTRITION_CALORIES }
            if (field?.name.equals("cholesterol", ignoreCase = true)) { return HealthDataType.NUTRITION_CHOLESTEROL }
            if (field?.name.equals("iron", ignoreCase = true)) { return HealthDataType.NUTRITION_IRON }
            if (field?.name.equals("potassium", ignoreCase = true)) { return HealthDataType.NUTRITION_POTASSIUM }
            if (field?.name.equals("sodium", ignoreCase = true)) { return HealthDataType.NUTRITION_SODIUM }
            if (field?.name.equals("vitamin_a", ignoreCase = true)) { return HealthDataType.NUTRITION_VITAMIN_A }
            if (field?.name.equals("vitamin_c", ignoreCase = true)) { return HealthDataType.NUTRITION_VITAMIN_C }
            if (field?.name.equals("fat.total", ignoreCase = true)) { return HealthDataType.NUTRITION_TOTAL_FAT }
            if (field?.name.equals("fat.trans", ignoreCase = true)) { return HealthDataType.NUTRITION_TRANS_FAT }
            if (field?.name.equals("fat.unsaturated", ignoreCase = true)) { return HealthDataType.NUTRITION_UNSATURATED_FAT }
            if (field?.name.equals("carbs.total", ignoreCase = true)) { return HealthDataType.NUTRITION_TOTAL_CARBS }
            if (field?.name.equals("sugar", ignoreCase = true)) { return HealthDataType.NUTRITION_SUGAR }
            if (field?.name.equals("fat.saturated", ignoreCase = true)) { return HealthDataType.NUTRITION_SATURATED_FAT }
            if (field?.name.equals("protein", ignoreCase = true)) { return HealthDataType.NUTRITION_PROTEIN }
            if (field?.name.equals("fat.monounsaturated", ignoreCase = true)) { return HealthDataType.NUTRITION_MONOUNSATURATED_FAT }
            if (field?.name.equals("fat.polyunsaturated", ignoreCase = true)) { return HealthDataType.NUTRITION_POLYUNSATURATED_FAT }
            if (field?.name.equals("dietary_fiber", ignoreCase = true)) { return HealthDataType.NUTRITION_DIETARY_FIBER }
        }
        // For each health type, both the type name and the expected HealthFields name must match;
        // the right type with another field falls through to null.
        if(type.name.equals(HealthDataTypes.TYPE_BASAL_BODY_TEMPERATURE.name, ignoreCase = true)) {
            if(field?.name.equals(HealthFields.FIELD_BODY_TEMPERATURE.name, ignoreCase = true)) {return HealthDataType.HEALTH_BASAL_BODY_TEMPERATURE}
        }
        if(type.name.equals(HealthDataTypes.TYPE_BODY_TEMPERATURE.name, ignoreCase = true)) {
            if(field?.name.equals(HealthFields.FIELD_BODY_TEMPERATURE.name, ignoreCase = true)) {return HealthDataType.HEALTH_BODY_TEMPERATURE}
        }
        if(type.name.equals(HealthDataTypes.TYPE_BLOOD_GLUCOSE.name, ignoreCase = true)) {
            if(field?.name.equals(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL.name, ignoreCase = true)) {return HealthDataType.HEALTH_BLOOD_GLUCOSE_LEVEL}
        }
        // Blood pressure is checked twice with the same type: systolic first, then diastolic, so a
        // field that is neither reaches the log line and returns null.
        if(type.name.equals(HealthDataTypes.TYPE_BLOOD_PRESSURE.name, ignoreCase = true)) {
            if(field?.name.equals(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC.name, ignoreCase = true)) {return HealthDataType.HEALTH_BLOOD_PRESSURE_SYSTOLIC}
        }
        if(type.name.equals(HealthDataTypes.TYPE_BLOOD_PRESSURE.name, ignoreCase = true)) {
            if(field?.name.equals(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC.name, ignoreCase = true)) {return HealthDataType.HEALTH_BLOOD_PRESSURE_DIASTOLIC}
        }
        if(type.name.equals(HealthDataTypes.TYPE_MENSTRUATION.name, ignoreCase = true)) {
            if(field?.name.equals(HealthFields.FIELD_MENSTRUAL_FLOW.name, ignoreCase = true)) {return HealthDataType.HEALTH_MENSTRUATION}
        }
        if(type.name.equals(HealthDataTypes.TYPE_OVULATION_TEST.name, ignoreCase = true)) {
            if(field?.name.equals(HealthFields.FIELD_OVULATION_TEST_RESULT.name, ignoreCase = true)) {return HealthDataType.HEALTH_OVULATION_TEST}
        }
        if(type.name.equals(HealthDataTypes.TYPE_OXYGEN_SATURATION.name, ignoreCase = true)) {
            if(field?.name.equals(HealthFields.FIELD_OXYGEN_SATURATION.name, ignoreCase = true)) {return HealthDataType.HEALTH_OXYGEN_SATURATION}
        }
        // Reached for any pairing not handled above; the log string embeds the type and field
        // names (a null field prints as "null"), and callers must handle the null result.
        Log.d(TAG, "Type: "+type.name+" / Field: "+field?.name+" is not being processed as gfit info")
        return null
    }

    /**
     * Defines which field within the DataType is relevant to healthDataType
     * @param healthDataType the base HealthDataType to be compared.
     */
    fun interestedFieldFromHealthDataType(healthDataType: HealthDataType): Field {
        // Gives, for each HealthDataType, the Field whose value holds the reading, so the pair
        // (googleFitDataTypeFromHealthFitDataType, this) is what
        // healthFitDataTypeFromGoogleFitType expects back. Like the forward mapping, this when
        // must cover every enum constant.
        return when (healthDataType) {
            HealthDataType.STEP_COUNT_DELTA,
            HealthDataType.STEP_COUNT_CUMULATIVE -> Field.FIELD_STEPS
            // Pedaling cadence, wheel RPM and step cadence all read FIELD_RPM; they are kept apart
            // only by their DataType.
            HealthDataType.CYCLING_PEDALING_CADENCE,
            HealthDataType.CYCLING_WHEEL_RPM,
            HealthDataType.STEP_COUNT_CADENCE -> Field.FIELD_RPM
            HealthDataType.ACTIVITY_SEGMENT -> Field.FIELD_ACTIVITY
            HealthDataType.BASAL_METABOLIC_RATE,
            HealthDataType.CALORIES_EXPENDED -> Field.FIELD_CALORIES
            HealthDataType.POWER_SAMPLE -> Field.FIELD_WATTS
            HealthDataType.ACTIVITY_SAMPLES -> Field.FIELD_ACTIVITY_CONFIDENCE
            HealthDataType.HEART_RATE_BPM -> Field.FIELD_BPM
            HealthDataType.SPEED -> Field.FIELD_SPEED
            // Pedaling cumulative and wheel revolution both read FIELD_REVOLUTIONS, again told
            // apart only by DataType.
            HealthDataType.CYCLING_PEDALING_CUMULATIVE -> Field.FIELD_REVOLUTIONS
            HealthDataType.HEIGHT -> Field.FIELD_HEIGHT
            HealthDataType.WEIGHT -> Field.FIELD_WEIGHT
            HealthDataType.BODY_FAT_PERCENTAGE -> Field.FIELD_PERCENTAGE
            HealthDataType.DISTANCE_DELTA -> Field.FIELD_DISTANCE
            HealthDataType.CYCLING_WHEEL_REVOLUTION -> Field.FIELD_REVOLUTIONS
            // Every nutrition kind reads the same FIELD_NUTRIENTS, so this Field alone cannot tell
            // nutrients apart; the per-nutrient key is handled by name in
            // healthFitDataTypeFromGoogleFitType.
            HealthDataType.NUTRITION_SODIUM,
            HealthDataType.NUTRITION_POTASSIUM,
            HealthDataType.NUTRITION_CHOLESTEROL,
            HealthDataType.NUTRITION_IRON,
            HealthDataType.NUTRITION_CALCIUM,
            HealthDataType.NUTRITION_CALORIES,
            HealthDataType.NUTRITION_TOTAL_FAT,
            HealthDataType.NUTRITION_TRANS_FAT,
            HealthDataType.NUTRITION_UNSATURATED_FAT,
            HealthDataType.NUTRITION_TOTAL_CARBS,
            HealthDataType.NUTRITION_SUGAR,
            HealthDataType.NUTRITION_SATURATED_FAT,
            HealthDataType.NUTRITION_PROTEIN,
            HealthDataType.NUTRITION_MONOUNSATURATED_FAT,
            HealthDataType.NUTRITION_POLYUNSATURATED_FAT,
            HealthDataType.NUTRITION_DIETARY_FIBER,
            HealthDataType.NUTRITION_VITAMIN_A,
            HealthDataType.NUTRITION_VITAMIN_C -> Field.FIELD_NUTRIENTS
            HealthDataType.HYDRATION -> Field.FIELD_VOLUME
            // Basal and regular body temperature share FIELD_BODY_TEMPERATURE, and the two blood
            // pressure kinds each get their own HealthFields field, which is what lets the reverse
            // lookup split them.
            HealthDataType.HEALTH_BASAL_BODY_TEMPERATURE,
            HealthDataType.HEALTH_BODY_TEMPERATURE -> HealthFields.FIELD_BODY_TEMPERATURE
            HealthDataType.HEALTH_BLOOD_GLUCOSE_LEVEL -> HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL
            HealthDataType.HEALTH_BLOOD_PRESSURE_DIASTOLIC -> HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC
            HealthDataType.HEALTH_BLOOD_PRESSURE_SYSTOLIC -> HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC
            HealthDataType.HEALTH_MENSTRUATION -> HealthFields.FIELD_MENSTRUAL_FLOW
            HealthDataType.HEALTH_OVULATION_TEST -> HealthFields.FIELD_OVULATION_TEST_RESULT
            HealthDataType.HEALTH_OXYGEN_SATURATION -> HealthFields.FIELD_OXYGEN_SATURATION
        }
    }

    /**
     * get a string representation from Value according to its format
     * (1 = int, 2 = float, 3 = string, 4 = map)
     */
    fun getStringFromValue(value: Value): String? {
        // Chooses the accessor by the Value's declared format; calling the wrong typed accessor on
        // a Value is avoided because each branch matches its format.
        when(value.format) {
            1 -> {
                // For example, an int value of 42 becomes "42" and a float of 1.5f becomes "1.5"
                // on the next branch.
                return value.asInt().toString()
            }
            2 -> {
                return value.asFloat().toString()
            }
            3 -> {
                return value.asString()
            }
            4 -> {
                // Map values have no single typed accessor here, so the whole Value's toString()
                // is returned.
                return value.toString()
            }
            else -> {
                // Any other format defers to axonUtils.assertDebugModeOrNull and casts its result
                // to String?, so callers must handle a null return.
                return (axonUtils.assertDebugModeOrNull("cannot get string from value") as String?)
            }
        }
    }

    /**
     * converts the Gfit value into a Lorvirix Standard value.
     * Some types of data needs to be converted prior the correct upload (if required)
     */
    fun convertToLorvirixStandarValues(field: Field, value: Value): Value {
        // Mutates the given Value in place through setFloat and returns that same object, so the
        // caller's reference also sees the change. The first matching branch wins and fields that
        // match neither pass through unchanged.
        when {
            field.equals("vitamin_a") -> {
                value.setFloat(value.asFloat()*0.3f)
            }
            // Blood glucose is scaled by 18, for example a reading of 5.5 becomes 99.0; the Value
            // must hold a float, since asFloat and setFloat are used on it.
            field.equals(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL) -> {
                value.setFloat(value.asFloat()*18f)
            }
            else -> {
                // do nothing
            }
        }
        // Returning the input lets calls be chained, but the input has already been altered if a
        // branch matched.
        return value
    }

    /**
     * Get all required [FitnessOptions] from a combined [dataTypesToRead] and [dataTypesToWrite] lists.
     * @param dataTypesToRead desired [DataType] to read
     * @param dataTypesToWrite desired [DataType] to write
     */
    fun buildFitnessOptions(dataTypesToRead: List<DataType>?, dataTypesToWrite: List<DataType>?): FitnessOptions {
        // Builder that collects every requested type before a single build call produces the
        // FitnessOptions.
        val allScopes = FitnessOptions.builder()
        // A null read list is skipped, as is a null write list below; passing both null builds
        // options with no data types.
        dataTypesToRead?.let {
            for(dt in dataTypesToRead) {
                // Each read type gets ACCESS_READ; a type that appears in both lists receives both
                // read and write access, one addDataType call per list.
                allScopes.addDataType(dt, FitnessOptions.ACCESS_READ)
            }
        }
        dataTypesToWrite?.let {
            for(dt in dataTypesToWrite) {
                // Write access is added after all read access, once per entry, so duplicates in
                // the list repeat the same call.
                allScopes.addDataType(dt, FitnessOptions.ACCESS_WRITE)
            }
        }
        // Built once at the end, so all types from both lists are in the returned options.
        return  allScopes.build()
    }

    /**
     * TAG labels the debug log written when a type and field pair is not handled.
     */
    companion object {
        const val TAG = "GoogleFitUploader"
    }
}
