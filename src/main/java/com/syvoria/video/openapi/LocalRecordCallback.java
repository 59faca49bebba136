/*
 * Receives DeviceApi.localRecordPlan's parsed rules on the main thread; failures go to
 * onRequestError.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.LocalRecordPlanData;

/** The camera's local record plan. */
public interface LocalRecordCallback extends ErrorCallback {
    void onLocalRecordPlanResult(LocalRecordPlanData.Response params);
}
