/* A small stand-in for Google Fit (com.google.android.gms.fitness), written from this project's callers: it stands for the device's fitness store. */
package com.google.android.gms.fitness.data;

import java.util.List;

/** Data aggregated over a time span (only returned for aggregate reads). */
public final class Bucket {
    private final List<DataSet> dataSets;

    Bucket(List<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
