// Stand-in for the video maker's device-add module (not served by any registry): the settings
// that VideoDeviceManager hands to LCDeviceEngine.init.
package com.mm.android.deviceaddmodule;

import android.app.Application;

public class CommonParam {
    String keymasterUrl;
    String openApiUrl;
    Application context;
    String token;

    public void setEnvirmentKeymaster(String url) { keymasterUrl = url; }

    public void setEnvirmentEasy4Ip(String url) { openApiUrl = url; }

    public void setContext(Application context) { this.context = context; }

    public void setToken(String token) { this.token = token; }
}
