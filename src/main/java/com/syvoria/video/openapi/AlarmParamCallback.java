/*
 * Receives DeviceApi.deviceAlarmParam's parsed answer on the main thread; failures go to
 * onRequestError.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.DeviceAlarmParamData;

/** The camera's motion alarm settings. */
public interface AlarmParamCallback extends ErrorCallback {
    void onAlarmParam(DeviceAlarmParamData.Response params);
}
