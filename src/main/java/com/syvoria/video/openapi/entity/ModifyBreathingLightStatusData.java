/*
 * Carries one request: data is created with the object, so callers only set its deviceId and
 * status.
 */
package com.syvoria.video.openapi.entity;

/** Turns a camera's status LED "on" or "off". */
public class ModifyBreathingLightStatusData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String status;
    }
}
