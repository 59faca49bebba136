/*
 * Sends camera movement and recording queries through ConfigManager. Moves share one single-thread
 * executor, so they reach the cloud in the order they were called, and their outcome is dropped.
 * Record queries each get a fresh thread and hand the parsed list or the error to a
 * RecordsListener on the main thread.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.ControlMovePTZData;
import com.syvoria.video.openapi.entity.LocalRecordsData;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Requests that steer a camera or read its recordings. Each is the cloud method of the same name.
 */
public class DeviceControlApi {
    /**
     * The shared manager that sends every request and holds the session token.
     */
    private final ConfigManager config;
    // a stop must not overtake the move it ends
    private final Executor moves = Executors.newSingleThreadExecutor();

    DeviceControlApi(ConfigManager config) {
        this.config = config;
    }

    /** Moves the channel's PTZ head (operation "0" up, "1" down, "2" left, "3" right, "10" stop); no one waits for the answer. */
    public void controlMovePTZ(ControlMovePTZData request) {
        // The executor's one thread finishes each move's whole HTTP exchange before starting the
        // next. Both outcomes are ignored, so no caller hears whether a move arrived.
        config.post(moves, "controlMovePTZ", request.data, Object.class, new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /** The channel's recordings between the request's begin and end times, oldest first. */
    public void requestRecords(LocalRecordsData request, final RecordsListener listener) {
        // Uses the new-thread overload, so two queries made close together may answer in either
        // order.
        config.post("requestRecords", request.data, LocalRecordsData.Response.class, new ApiCallback<LocalRecordsData.Response>() {
            @Override
            public void onSuccess(LocalRecordsData.Response response) {
                listener.onRecordsLoaded(response);
            }

            @Override
            public void onError(Throwable error) {
                listener.onError(error);
            }
        });
    }
}
