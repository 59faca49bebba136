/*
 * A query sends the device, the channel, the time span and the type and queryRange strings as
 * given. The answer's records are filled by Gson from a JSON array, one RecordsBean per recording.
 */
package com.syvoria.video.openapi.entity;

import java.util.List;

/** The recordings of a channel on the device's SD card between two times ("yyyy-MM-dd HH:mm:ss"). */
public class LocalRecordsData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        public String beginTime;
        public String endTime;
        public String type;
        public String queryRange;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public List<RecordsBean> records;

        public static class RecordsBean {
            public String recordId;
            /**
             * Capital ID: Gson matches the JSON key channelID exactly, so renaming the field stops
             * it from being filled.
             */
            public String channelID;
            public String beginTime;
            public String endTime;
            public long fileLength;
            public String type;
        }
    }
}
