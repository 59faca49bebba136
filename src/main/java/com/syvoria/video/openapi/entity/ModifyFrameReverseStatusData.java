/*
 * A request-only type whose data, created up front, names the device, the channel and the
 * direction to apply.
 */
package com.syvoria.video.openapi.entity;

/** Flips a channel's image (direction "reverse") or puts it back ("normal"). */
public class ModifyFrameReverseStatusData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        public String direction;
    }
}
