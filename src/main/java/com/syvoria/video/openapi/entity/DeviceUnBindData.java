/*
 * Only data.deviceId is sent, by DeviceApi.unbindDevice; no answer type is declared.
 */
package com.syvoria.video.openapi.entity;

/** The request that takes a device off the account. */
public class DeviceUnBindData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
    }
}
