/*
 * Receives DeviceApi.deviceVersionList's parsed answer on the main thread; failures go to
 * onRequestError.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.DeviceVersionListData;

/** The devices' firmware versions, and the upgrade each can have. */
public interface VersionListCallback extends ErrorCallback {
    void onVersionList(DeviceVersionListData.Response params);
}
