/*
 * A request-only type: data names the device and channel and holds sensitive and threshold, both
 * ints that stay 0 until set.
 */
package com.syvoria.video.openapi.entity;

/** Sets a channel's motion sensitivity (0..100); the threshold is sent back as read. */
public class SetDeviceAlarmSensitivityData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        public int sensitive;
        public int threshold;
    }
}
