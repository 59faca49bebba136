/*
 * Sends deviceId; DeviceApi hands the answer's result string to FormatCallback without reading it.
 */
package com.syvoria.video.openapi.entity;

/** Formats a camera's SD card. */
public class FormatSDCardData {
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
