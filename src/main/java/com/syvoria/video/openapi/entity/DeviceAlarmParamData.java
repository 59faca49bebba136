/*
 * The request sends deviceId and channelId; Response wraps the answer's data object, from which
 * Gson fills the two ints.
 */
package com.syvoria.video.openapi.entity;

/** A channel's motion alarm: its sensitivity (0..100) and threshold. */
public class DeviceAlarmParamData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        /**
         * Gson leaves 0 in either int when the answer lacks that key.
         */
        public int sensitive;
        public int threshold;
    }
}
