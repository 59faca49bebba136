/*
 * DeviceApi.setDeviceAlarmSensitivity calls onAlarmSensitivitySet with true on any HTTP 200
 * answer.
 */
package com.syvoria.video.openapi;

/** The motion sensitivity was set. */
public interface SensitivityCallback extends ErrorCallback {
    void onAlarmSensitivitySet(boolean result);
}
