/*
 * The data object is DeviceApi.modifyDeviceName's whole payload; no response type is declared, as
 * the answer is ignored.
 */
package com.syvoria.video.openapi.entity;

/** Renames a device (channelId empty) or one of its channels. */
public class DeviceModifyNameData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        public String name;
    }
}
