/*
 * DeviceApi.setLocalRecordPlan calls onRecordPlanSet with true on any HTTP 200 answer.
 */
package com.syvoria.video.openapi;

/** The local record plan was set. */
public interface RecordPlanCallback extends ErrorCallback {
    void onRecordPlanSet(boolean result);
}
