/*
 * DeviceApi.configTimeZoneByWeek reports here on the main thread; its failures arrive at
 * onFailure, not onRequestError.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.TimeZoneConfigByWeekData;

/** The device took the time zone and daylight-saving rule, or the error. */
public interface TimeZoneConfigListener {
    void onTimeZoneConfigured(TimeZoneConfigByWeekData.Response response);

    void onFailure(Throwable e);
}
