/* A small stand-in for Google Fit (com.google.android.gms.fitness), written from this project's callers: it stands for the device's fitness store. */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The fitness history of the device: the data sets it holds, read back by type and time range.
 */
public final class HistoryApi {
    private final List<DataSet> store = new ArrayList<>();

    HistoryApi() {
    }

    /** Adds the points of a data set to the history. */
    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        synchronized (store) {
            store.add(dataSet);
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    /**
     * The points of the requested types that lie within the time range, one data set per data
     * source that has any.
     */
    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        List<DataSet> answer = new ArrayList<>();
        synchronized (store) {
            for (DataType type : request.getDataTypes()) {
                for (DataSet held : store) {
                    if (held.getDataType() != type) {
                        continue;
                    }
                    DataSet matching = DataSet.create(held.getDataSource());
                    for (DataPoint point : held.getDataPoints()) {
                        if (point.getStartTime(TimeUnit.MILLISECONDS) >= start && point.getEndTime(TimeUnit.MILLISECONDS) <= end) {
                            matching.add(point);
                        }
                    }
                    if (!matching.getDataPoints().isEmpty()) {
                        answer.add(matching);
                    }
                }
            }
        }
        return PendingResults.immediatePendingResult(new DataReadResult(answer, Status.RESULT_SUCCESS));
    }
}
