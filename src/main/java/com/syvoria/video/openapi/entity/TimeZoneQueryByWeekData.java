/*
 * The read side of the time zone settings: a request holding only the deviceId, and a Response
 * whose data carries areaIndex, timeZone and the daylight saving begin and end strings.
 */
package com.syvoria.video.openapi.entity;

/** A device's time zone (areaIndex, the app's tz0..tz99) and daylight saving, begin and end as "MM-WW-DD hh:mm:ss" (week -1 the last one, day 0 Sunday), both empty when off. */
public class TimeZoneQueryByWeekData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public String areaIndex;
        public String timeZone;
        public String beginSunTime;
        public String endSunTime;
    }
}
