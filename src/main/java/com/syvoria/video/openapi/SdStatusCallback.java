/*
 * One object serves two DeviceApi requests: deviceSdStatus answers through onSdStatus,
 * deviceStorage through onStorageInfo, and either's failure through onRequestError.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.DeviceStorageData;
import com.syvoria.video.openapi.entity.SdStatusData;

/** The answers about a camera's SD card: its status, and the bytes used and in all. */
public interface SdStatusCallback extends ErrorCallback {
    void onSdStatus(SdStatusData.Response params);

    void onStorageInfo(DeviceStorageData.Response params);
}
