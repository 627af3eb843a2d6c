/* A small stand-in for Google Fit (com.google.android.gms.fitness), written from this project's callers: it stands for the device's fitness store. */
package com.google.android.gms.fitness.data;

/** A field of a data type: its name and value format. */
public final class Field {
    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;
    public static final int FORMAT_STRING = 3;
    public static final int FORMAT_MAP = 4;

    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    public static final Field FIELD_RPM = new Field("rpm", FORMAT_FLOAT);
    public static final Field FIELD_ACTIVITY = new Field("activity", FORMAT_INT32);
    public static final Field FIELD_CALORIES = new Field("calories", FORMAT_FLOAT);
    public static final Field FIELD_WATTS = new Field("watts", FORMAT_FLOAT);
    public static final Field FIELD_ACTIVITY_CONFIDENCE = new Field("activity_confidence", FORMAT_MAP);
    public static final Field FIELD_BPM = new Field("bpm", FORMAT_FLOAT);
    public static final Field FIELD_SPEED = new Field("speed", FORMAT_FLOAT);
    public static final Field FIELD_REVOLUTIONS = new Field("revolutions", FORMAT_INT32);
    public static final Field FIELD_HEIGHT = new Field("height", FORMAT_FLOAT);
    public static final Field FIELD_WEIGHT = new Field("weight", FORMAT_FLOAT);
    public static final Field FIELD_PERCENTAGE = new Field("percentage", FORMAT_FLOAT);
    public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);
    public static final Field FIELD_NUTRIENTS = new Field("nutrients", FORMAT_MAP);
    public static final Field FIELD_VOLUME = new Field("volume", FORMAT_FLOAT);

    private final String name;
    private final int format;

    /**
     * Fields here hold only a name and a format; Fit's Field also says whether the field is
     * optional, through isOptional.
     */
    Field(String name, int format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public int getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return name;
    }
}
