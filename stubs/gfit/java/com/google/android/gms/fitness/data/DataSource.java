/* A small stand-in for Google Fit (com.google.android.gms.fitness), written from this project's callers: it stands for the device's fitness store. */
package com.google.android.gms.fitness.data;

/** Where data comes from: its type, the app that wrote it, a stream name and the device. */
public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final DataType dataType;
    private final int type;
    private final String appPackageName;
    private final String streamName;
    private final Device device;

    private DataSource(Builder builder) {
        dataType = builder.dataType;
        type = builder.type;
        appPackageName = builder.appPackageName;
        streamName = builder.streamName;
        device = builder.device;
    }

    public DataType getDataType() {
        return dataType;
    }

    public int getType() {
        return type;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getStreamName() {
        return streamName;
    }

    public Device getDevice() {
        return device;
    }

    /** The stream name, or the data type name when the stream has none. */
    public String getName() {
        return streamName != null ? streamName : dataType.getName();
    }

    public static final class Builder {
        private DataType dataType;
        private int type = TYPE_RAW;
        private String appPackageName;
        private String streamName;
        private Device device;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
            return this;
        }

        public Builder setStreamName(String streamName) {
            this.streamName = streamName;
            return this;
        }

        public Builder setDevice(Device device) {
            this.device = device;
            return this;
        }

        public DataSource build() {
            if (dataType == null) {
                throw new IllegalStateException("Must set data type");
            }
            return new DataSource(this);
        }
    }
}
