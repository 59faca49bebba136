/*
 * Gson maps these fields to JSON by name: data.deviceId is sent as the request's data, and the
 * answer's data.status is read back.
 */
package com.syvoria.video.openapi.entity;

/** Whether a camera's status LED is "on" or "off". */
public class BreathingLightStatusData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public String status;
    }
}
