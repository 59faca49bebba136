/*
 * DeviceControlApi.requestRecords calls one of these on the main thread, with the parsed response
 * or the caught exception.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.LocalRecordsData;

/** The answer to a query of a channel's recordings on the device's SD card, or the error. */
public interface RecordsListener {
    void onRecordsLoaded(LocalRecordsData.Response response);

    void onError(Throwable e);
}
