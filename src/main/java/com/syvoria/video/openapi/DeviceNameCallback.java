/*
 * DeviceApi.modifyDeviceName calls this with true whenever the request comes back with HTTP 200.
 */
package com.syvoria.video.openapi;

/** The answer to renaming a device or one of its channels. */
public interface DeviceNameCallback {
    void onDeviceNameModified(boolean result);
}
