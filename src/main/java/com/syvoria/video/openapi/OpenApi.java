/*
 * Requests one page of the account's devices from ConfigManager, always asking for PAGE_SIZE
 * entries, and hands the caller's callback through unchanged, so its methods run on the main
 * thread.
 */
package com.syvoria.video.openapi;

import com.syvoria.video.openapi.entity.DeviceDetailListData;

import java.util.HashMap;
import java.util.Map;

/** The account's device list, a page at a time. */
public class OpenApi {
    static final int PAGE_SIZE = 20;
    private final ConfigManager config;

    OpenApi(ConfigManager config) {
        this.config = config;
    }

    public void getDeviceDetailList(int page, ApiCallback<DeviceDetailListData.Response> callback) {
        // The page number is sent as given; for example, page 2 sends {"page":2,"pageSize":20}.
        Map<String, Integer> data = new HashMap<>();
        data.put("page", page);
        data.put("pageSize", PAGE_SIZE);
        config.post("deviceDetailList", data, DeviceDetailListData.Response.class, callback);
    }
}
