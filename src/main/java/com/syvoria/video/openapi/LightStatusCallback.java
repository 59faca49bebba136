/*
 * Receives DeviceApi.breathingLightStatus's parsed answer on the main thread; failures go to
 * onRequestError.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.BreathingLightStatusData;

/** Whether the camera's status LED is on. */
public interface LightStatusCallback extends ErrorCallback {
    void onBreathingLightStatus(BreathingLightStatusData.Response params);
}
