/*
 * The request carries one comma-joined id string. The answer lists one entry per device, each with
 * its current version and, when one is offered, an upgrade's version and description. Gson fills
 * the public fields directly; the getters only return them.
 */
package com.syvoria.video.openapi.entity;

import java.util.List;

/** The firmware versions of devices (deviceIds: their ids, comma separated), and the upgrade each can have. */
public class DeviceVersionListData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceIds;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        /**
         * One entry per device named in the request, each tagged with its deviceId so callers can
         * match answers to devices.
         */
        public List<DeviceVersionListBean> deviceVersionList;

        public static class DeviceVersionListBean {
            public String deviceId;
            public String version;
            /** null when the device has the latest firmware. */
            public UpgradeInfoBean upgradeInfo;

            /**
             * Callers must check for null before reading getVersion or getDescription.
             */
            public UpgradeInfoBean getUpgradeInfo() {
                return upgradeInfo;
            }

            public static class UpgradeInfoBean {
                public String version;
                public String description;

                public String getVersion() {
                    return version;
                }

                public String getDescription() {
                    return description;
                }
            }
        }
    }
}
