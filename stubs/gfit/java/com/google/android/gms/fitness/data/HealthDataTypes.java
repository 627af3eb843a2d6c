/* A small stand-in for Google Fit (com.google.android.gms.fitness), written from this project's callers: it stands for the device's fitness store. */
package com.google.android.gms.fitness.data;

/** The health data types. */
public final class HealthDataTypes {
    public static final DataType TYPE_BODY_TEMPERATURE = new DataType("com.google.body.temperature", "body_temperature", HealthFields.FIELD_BODY_TEMPERATURE);
    public static final DataType TYPE_BASAL_BODY_TEMPERATURE = new DataType("com.google.body.temperature.basal", "reproductive_health", HealthFields.FIELD_BODY_TEMPERATURE);
    public static final DataType TYPE_BLOOD_GLUCOSE = new DataType("com.google.blood_glucose", "blood_glucose", HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL);
    /**
     * Blood pressure here has only its systolic and diastolic fields; in Fit this type also lists
     * the body position and measurement location fields.
     */
    public static final DataType TYPE_BLOOD_PRESSURE = new DataType("com.google.blood_pressure", "blood_pressure", HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC, HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC);
    public static final DataType TYPE_MENSTRUATION = new DataType("com.google.menstruation", "reproductive_health", HealthFields.FIELD_MENSTRUAL_FLOW);
    public static final DataType TYPE_OVULATION_TEST = new DataType("com.google.ovulation_test", "reproductive_health", HealthFields.FIELD_OVULATION_TEST_RESULT);
    public static final DataType TYPE_OXYGEN_SATURATION = new DataType("com.google.oxygen_saturation", "oxygen_saturation", HealthFields.FIELD_OXYGEN_SATURATION);

    private HealthDataTypes() {
    }
}
