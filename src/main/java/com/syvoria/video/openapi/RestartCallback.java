/*
 * Receives DeviceApi.restartDevice's parsed answer on the main thread; failures go to
 * onRequestError.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.RestartDeviceData;

/** The camera was told to restart. */
public interface RestartCallback extends ErrorCallback {
    void onRestartResult(RestartDeviceData.Response params);
}
