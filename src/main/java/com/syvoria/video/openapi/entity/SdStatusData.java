/*
 * Request and reply for the SD card check: callers set data.deviceId, and Response.data.status
 * holds the card's state as a string.
 */
package com.syvoria.video.openapi.entity;

/** A camera's SD card status: "normal", "abnormal", "empty"... */
public class SdStatusData {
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
