/*
 * Pairs the request, whose data is ready to take a deviceId, with the Response, whose data carries
 * one result string.
 */
package com.syvoria.video.openapi.entity;

/** Restarts a device. */
public class RestartDeviceData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public String result;
    }
}
