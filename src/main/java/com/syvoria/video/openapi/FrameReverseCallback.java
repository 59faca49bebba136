/*
 * Receives DeviceApi.frameReverseStatus's parsed answer on the main thread; failures go to
 * onRequestError.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.FrameReverseStatusData;

/** Whether the camera's image is flipped. */
public interface FrameReverseCallback extends ErrorCallback {
    void onFrameReverseStatus(FrameReverseStatusData.Response params);
}
