/*
 * DeviceApi.queryTimeZoneByWeek reports here on the main thread, with the failure going to
 * onFailure.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.TimeZoneQueryByWeekData;

/** A device's time zone and daylight-saving rule, or the error. */
public interface TimeZoneQueryListener {
    void onTimeZoneQueried(TimeZoneQueryByWeekData.Response response);

    void onFailure(Throwable e);
}
