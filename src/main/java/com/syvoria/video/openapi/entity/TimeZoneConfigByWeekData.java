/*
 * The write side of the time zone settings: data carries the deviceId plus the same four strings
 * TimeZoneQueryByWeekData.ResponseData returns, and Response has no fields.
 */
package com.syvoria.video.openapi.entity;

/** Sets a device's time zone and daylight saving, written as TimeZoneQueryByWeekData reads them. */
public class TimeZoneConfigByWeekData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String areaIndex;
        public String timeZone;
        public String beginSunTime;
        public String endSunTime;
    }

    /** The device's answer: nothing but that it took the settings. */
    public static class Response {
    }
}
