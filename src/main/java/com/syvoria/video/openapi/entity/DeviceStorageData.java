/*
 * Sends deviceId; Gson reads both counts as long.
 */
package com.syvoria.video.openapi.entity;

/** The bytes used and in all on a camera's SD card. */
public class DeviceStorageData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        /**
         * A long holds sizes past int's limit of 2147483647 bytes, such as a 64 GB card's
         * 68719476736.
         */
        public long usedBytes;
        public long totalBytes;
    }
}
