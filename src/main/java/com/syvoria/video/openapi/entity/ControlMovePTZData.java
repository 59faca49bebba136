/*
 * Only data is sent; its four fields become JSON keys of the same names.
 */
package com.syvoria.video.openapi.entity;

/** One move of a channel's PTZ head: a direction (operation) kept up for duration milliseconds. */
public class ControlMovePTZData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        public String operation;
        /**
         * A long, so Gson writes it as a JSON number.
         */
        public long duration;
    }
}
