package com.lorvirix.axon.managers.uploader.gfit.model;

/**
 * Health data types the uploader can read and send as health records.
 * {@code type} and {@code subType} are written as c_type / c_subtype of each record; the sub type
 * is also the permission's c_sub_type and the stored form ({@link #toString()}).
 */
public enum HealthDataType {
    STEP_COUNT_DELTA(Group.FITNESS, "count", 7),
    STEP_COUNT_CADENCE(Group.FITNESS, "steps/min", 7),
    STEP_COUNT_CUMULATIVE(Group.FITNESS, "count", 7),
    ACTIVITY_SEGMENT(Group.FITNESS, "activity", 7),
    CALORIES_EXPENDED(Group.FITNESS, "kcal", 7),
    BASAL_METABOLIC_RATE(Group.FITNESS, "kcal/day", 30),
    POWER_SAMPLE(Group.FITNESS, "W", 7),
    ACTIVITY_SAMPLES(Group.FITNESS, "%", 7),
    HEART_RATE_BPM(Group.FITNESS, "bpm", 7),
    SPEED(Group.FITNESS, "m/s", 7),
    DISTANCE_DELTA(Group.FITNESS, "m", 7),
    CYCLING_WHEEL_RPM(Group.FITNESS, "rpm", 7),
    CYCLING_WHEEL_REVOLUTION(Group.FITNESS, "count", 7),
    CYCLING_PEDALING_CUMULATIVE(Group.FITNESS, "count", 7),
    CYCLING_PEDALING_CADENCE(Group.FITNESS, "rpm", 7),
    HEIGHT(Group.BODY, "m", 30),
    WEIGHT(Group.BODY, "kg", 30),
    BODY_FAT_PERCENTAGE(Group.BODY, "%", 30),
    NUTRITION_CALCIUM(Group.NUTRITION, "mg", 30),
    NUTRITION_CALORIES(Group.NUTRITION, "kcal", 30),
    NUTRITION_CHOLESTEROL(Group.NUTRITION, "mg", 30),
    NUTRITION_IRON(Group.NUTRITION, "mg", 30),
    NUTRITION_POTASSIUM(Group.NUTRITION, "mg", 30),
    NUTRITION_SODIUM(Group.NUTRITION, "mg", 30),
    // converted from IU to mcg when read (x 0.3)
    NUTRITION_VITAMIN_A(Group.NUTRITION, "mcg", 30),
    NUTRITION_VITAMIN_C(Group.NUTRITION, "mg", 30),
    NUTRITION_TOTAL_FAT(Group.NUTRITION, "g", 30),
    NUTRITION_TRANS_FAT(Group.NUTRITION, "g", 30),
    NUTRITION_UNSATURATED_FAT(Group.NUTRITION, "g", 30),
    NUTRITION_TOTAL_CARBS(Group.NUTRITION, "g", 30),
    NUTRITION_SUGAR(Group.NUTRITION, "g", 30),
    NUTRITION_SATURATED_FAT(Group.NUTRITION, "g", 30),
    NUTRITION_PROTEIN(Group.NUTRITION, "g", 30),
    NUTRITION_MONOUNSATURATED_FAT(Group.NUTRITION, "g", 30),
    NUTRITION_POLYUNSATURATED_FAT(Group.NUTRITION, "g", 30),
    NUTRITION_DIETARY_FIBER(Group.NUTRITION, "g", 30),
    HYDRATION(Group.NUTRITION, "L", 30),
    HEALTH_BODY_TEMPERATURE(Group.HEALTH, "degC", 30),
    HEALTH_BASAL_BODY_TEMPERATURE(Group.HEALTH, "degC", 30),
    // converted from mmol/L to mg/dL when read (x 18)
    HEALTH_BLOOD_GLUCOSE_LEVEL(Group.HEALTH, "mg/dL", 30),
    HEALTH_BLOOD_PRESSURE_DIASTOLIC(Group.HEALTH, "mmHg", 30),
    HEALTH_BLOOD_PRESSURE_SYSTOLIC(Group.HEALTH, "mmHg", 30),
    HEALTH_MENSTRUATION(Group.HEALTH, "", 30),
    HEALTH_OVULATION_TEST(Group.HEALTH, "", 30),
    HEALTH_OXYGEN_SATURATION(Group.HEALTH, "%", 30);

    private static final class Group {
        static final String FITNESS = "fitness";
        static final String BODY = "body";
        static final String NUTRITION = "nutrition";
        static final String HEALTH = "health";
    }

    private final String type;
    private final String unit;
    private final int maxNumberOfDaysToRequestSamples;

    HealthDataType(String type, String unit, int maxNumberOfDaysToRequestSamples) {
        this.type = type;
        this.unit = unit;
        this.maxNumberOfDaysToRequestSamples = maxNumberOfDaysToRequestSamples;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return name();
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Longest time window, in days, read from the fitness store in one request.
     */
    public int getMaxNumberOfDaysToRequestSamples() {
        return maxNumberOfDaysToRequestSamples;
    }

    /**
     * @param value a sub type (permission c_sub_type) or a stored {@link #toString()} form, any case
     * @return the matching type, or null if none matches
     */
    public static HealthDataType fromString(String value) {
        if (value == null) {
            return null;
        }
        for (HealthDataType dataType : values()) {
            if (dataType.getSubType().equalsIgnoreCase(value)) {
                return dataType;
            }
        }
        return null;
    }
}
