/*
 * Maps each device operation onto one ConfigManager.post call with a fixed cloud method name, the
 * request's data object and a response type, and routes the outcome to the matching callback
 * methods. The private Answer adapter turns a success handler and a failure handler into one
 * ApiCallback, so every public method is a single call. Operations whose answer is not needed
 * parse it as a plain Object and report true on any HTTP 200. Every request runs on its own
 * thread, so answers can arrive in any order, but each is delivered on the main thread.
 */
package com.syvoria.video.openapi;

import com.google.gson.JsonObject;
import com.syvoria.video.openapi.entity.BreathingLightStatusData;
import com.syvoria.video.openapi.entity.DeviceAlarmParamData;
import com.syvoria.video.openapi.entity.DeviceModifyNameData;
import com.syvoria.video.openapi.entity.DeviceStorageData;
import com.syvoria.video.openapi.entity.DeviceUnBindData;
import com.syvoria.video.openapi.entity.DeviceVersionListData;
import com.syvoria.video.openapi.entity.FormatSDCardData;
import com.syvoria.video.openapi.entity.FrameReverseStatusData;
import com.syvoria.video.openapi.entity.LocalRecordPlanData;
import com.syvoria.video.openapi.entity.ModifyBreathingLightStatusData;
import com.syvoria.video.openapi.entity.ModifyFrameReverseStatusData;
import com.syvoria.video.openapi.entity.RestartDeviceData;
import com.syvoria.video.openapi.entity.SdStatusData;
import com.syvoria.video.openapi.entity.SetDeviceAlarmSensitivityData;
import com.syvoria.video.openapi.entity.SetLocalRecordPlanData;
import com.syvoria.video.openapi.entity.TimeZoneConfigByWeekData;
import com.syvoria.video.openapi.entity.TimeZoneQueryByWeekData;

import java.util.Collections;

/**
 * Requests that read or change one video device. Each is the cloud method of the same name; the
 * answer goes to the callback's own method, a failure to its error method.
 */
public class DeviceApi {
    /**
     * The shared manager that sends every request and holds the session token.
     */
    private final ConfigManager config;

    DeviceApi(ConfigManager config) {
        this.config = config;
    }

    /** One of the callback's methods (java.util.function is younger than the app's minimum SDK). */
    private interface Answer<T> {
        void with(T value);
    }

    /**
     * On success, answer gets the parsed response; on failure, failure gets the exception
     * ConfigManager caught; both run on the main thread.
     */
    private <T> void post(String method, Object data, Class<T> type, final Answer<T> answer, final Answer<Throwable> failure) {
        config.post(method, data, type, new ApiCallback<T>() {
            @Override
            public void onSuccess(T response) {
                answer.with(response);
            }

            @Override
            public void onError(Throwable error) {
                failure.with(error);
            }
        });
    }

    /** Takes the device off the account; the listener then reloads the list. */
    public void unbindDevice(DeviceUnBindData request, final RefreshListener listener) {
        // Only request.data is sent; the answer body is not read, and onRefresh always receives
        // true.
        post("unBindDevice", request.data, Object.class, response -> listener.onRefresh(true), listener::onError);
    }

    public void modifyDeviceName(DeviceModifyNameData request, RequestCallback callback) {
        // Only the HTTP 200 check decides success here; the body is not looked at, so
        // onDeviceNameModified always gets true.
        post("modifyDeviceName", request.data, Object.class, response -> callback.onDeviceNameModified(true), callback::onRequestError);
    }

    public void deviceSdStatus(SdStatusData request, SdStatusCallback callback) {
        // The parsed SdStatusData.Response goes to onSdStatus unchanged.
        post("deviceSdStatus", request.data, SdStatusData.Response.class, callback::onSdStatus, callback::onRequestError);
    }

    public void deviceStorage(DeviceStorageData request, SdStatusCallback callback) {
        // Reports through the same SdStatusCallback as deviceSdStatus, so one object can take both
        // answers.
        post("deviceStorage", request.data, DeviceStorageData.Response.class, callback::onStorageInfo, callback::onRequestError);
    }

    public void formatSDCard(FormatSDCardData request, FormatCallback callback) {
        // The parsed answer goes to onFormatResult unchanged.
        post("formatSDCard", request.data, FormatSDCardData.Response.class, callback::onFormatResult, callback::onRequestError);
    }

    public void deviceVersionList(DeviceVersionListData request, VersionListCallback callback) {
        // Every device named in deviceIds comes back in one answer.
        post("deviceVersionList", request.data, DeviceVersionListData.Response.class, callback::onVersionList, callback::onRequestError);
    }

    /** Starts the upgrade to the device's newest firmware; false when it has that already. */
    public void upgradeDevice(String deviceId, UpgradeCallback callback) {
        // Sends a map built here instead of a request class and parses a raw JsonObject. For
        // example, a body of {"data":{"result":true}} gives onDeviceUpdate(true). The fields are
        // read in the lambda, after ConfigManager's catch, so only transport and JSON-syntax
        // failures reach onError.
        post("upgradeDevice", Collections.singletonMap("deviceId", deviceId), JsonObject.class,
                response -> callback.onDeviceUpdate(response.getAsJsonObject("data").get("result").getAsBoolean()), callback::onError);
    }

    public void frameReverseStatus(FrameReverseStatusData request, FrameReverseCallback callback) {
        // The parsed direction reaches onFrameReverseStatus unchanged.
        post("frameReverseStatus", request.data, FrameReverseStatusData.Response.class, callback::onFrameReverseStatus, callback::onRequestError);
    }

    public void modifyFrameReverseStatus(ModifyFrameReverseStatusData request, ToggleCallback callback) {
        // The answer is ignored; the ToggleCallback's frame method always gets true, and its light
        // method is not called.
        post("modifyFrameReverseStatus", request.data, Object.class, response -> callback.onFrameReverseModified(true), callback::onRequestError);
    }

    public void breathingLightStatus(BreathingLightStatusData request, LightStatusCallback callback) {
        // The parsed status reaches onBreathingLightStatus unchanged.
        post("breathingLightStatus", request.data, BreathingLightStatusData.Response.class, callback::onBreathingLightStatus, callback::onRequestError);
    }

    public void modifyBreathingLightStatus(ModifyBreathingLightStatusData request, ToggleCallback callback) {
        // Calls only the light method of the shared ToggleCallback, always with true.
        post("modifyBreathingLightStatus", request.data, Object.class, response -> callback.onBreathingLightModified(true), callback::onRequestError);
    }

    public void localRecordPlan(LocalRecordPlanData request, LocalRecordCallback callback) {
        // The whole parsed plan, channelId and rules, reaches onLocalRecordPlanResult.
        post("localRecordPlan", request.data, LocalRecordPlanData.Response.class, callback::onLocalRecordPlanResult, callback::onRequestError);
    }

    public void setLocalRecordPlan(SetLocalRecordPlanData request, RecordPlanCallback callback) {
        // The answer is ignored; any 200 reports true.
        post("setLocalRecordPlan", request.data, Object.class, response -> callback.onRecordPlanSet(true), callback::onRequestError);
    }

    public void deviceAlarmParam(DeviceAlarmParamData request, AlarmParamCallback callback) {
        // The parsed sensitivity and threshold reach onAlarmParam.
        post("deviceAlarmParam", request.data, DeviceAlarmParamData.Response.class, callback::onAlarmParam, callback::onRequestError);
    }

    public void setDeviceAlarmSensitivity(SetDeviceAlarmSensitivityData request, SensitivityCallback callback) {
        // The answer is ignored; any 200 reports true.
        post("setDeviceAlarmSensitivity", request.data, Object.class, response -> callback.onAlarmSensitivitySet(true), callback::onRequestError);
    }

    public void restartDevice(RestartDeviceData request, RestartCallback callback) {
        // Unlike the other device commands, the answer is parsed and passed on.
        post("restartDevice", request.data, RestartDeviceData.Response.class, callback::onRestartResult, callback::onRequestError);
    }

    public void queryTimeZoneByWeek(TimeZoneQueryByWeekData request, TimeZoneQueryListener listener) {
        // Failures go to the listener's onFailure, since the time-zone listeners are not
        // ErrorCallbacks.
        post("queryTimeZoneByWeek", request.data, TimeZoneQueryByWeekData.Response.class, listener::onTimeZoneQueried, listener::onFailure);
    }

    public void configTimeZoneByWeek(TimeZoneConfigByWeekData request, TimeZoneConfigListener listener) {
        // Same routing as the query above: parsed answer to onTimeZoneConfigured, failure to
        // onFailure.
        post("configTimeZoneByWeek", request.data, TimeZoneConfigByWeekData.Response.class, listener::onTimeZoneConfigured, listener::onFailure);
    }
}
