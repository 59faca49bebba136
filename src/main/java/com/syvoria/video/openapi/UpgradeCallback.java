/*
 * DeviceApi.upgradeDevice reports here; onError is declared here, since this type does not extend
 * ErrorCallback.
 */
package com.syvoria.video.openapi;

/** The answer to a firmware upgrade: whether it started, or the error. */
public interface UpgradeCallback {
    void onDeviceUpdate(boolean isUpdateSuccess);

    void onError(Throwable throwable);
}
