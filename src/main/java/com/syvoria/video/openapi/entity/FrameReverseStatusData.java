/*
 * The request names the device and channel; Gson fills direction from the answer's data object.
 */
package com.syvoria.video.openapi.entity;

/** Whether a channel's image is flipped: direction "normal" or "reverse". */
public class FrameReverseStatusData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public String direction;
    }
}
