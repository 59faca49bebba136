package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.DeviceUnBindData;

/** Requests that change one video device. */
public class DeviceApi {
    private final ConfigManager config;

    DeviceApi(ConfigManager config) {
        this.config = config;
    }

    /** Takes the device off the account; the listener then reloads the list. */
    public void unbindDevice(DeviceUnBindData request, final RefreshListener listener) {
        config.post("unBindDevice", request.data, Object.class, new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object response) {
                listener.onRefresh(true);
            }

            @Override
            public void onError(Throwable error) {
                listener.onError(error);
            }
        });
    }
}
