/*
 * A response shape only: OpenApi builds its own page request map, and Gson fills these nested
 * classes from the answer by field name.
 */
package com.syvoria.video.openapi.entity;

import java.util.List;

/** The video cloud's device list, one page of it. */
public class DeviceDetailListData {

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public int count;
        /**
         * Null when the answer has no deviceList key, because Gson leaves absent fields unset.
         */
        public List<DeviceListBean> deviceList;

        public static class DeviceListBean {
            public String deviceId;
            public String name;
            public String deviceModel;
            public String catalog;
            public String version;
            public String ability;
            public String playToken;
            /**
             * Each channel carries its own deviceId and ability fields, apart from the device's.
             */
            public List<ChannelsBean> channels;

            public static class ChannelsBean {
                public String channelId;
                public String channelName;
                public String deviceId;
                public String ability;
            }
        }
    }
}
