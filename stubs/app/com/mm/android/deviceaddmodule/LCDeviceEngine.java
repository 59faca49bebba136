// Stand-in for the video maker's device-add engine (not served by any registry): one shared
// engine that keeps the session token it was initialised with.
package com.mm.android.deviceaddmodule;

public class LCDeviceEngine {
    private static final LCDeviceEngine instance = new LCDeviceEngine();
    public String accessToken;

    public static LCDeviceEngine newInstance() { return instance; }

    public void init(CommonParam param) {
        accessToken = param.token;
    }
}
