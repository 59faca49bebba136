// Stand-in for the video maker's player SDK (not served by any registry): what a live stream asks for.
package com.lechange.opensdk.media;

public class LCOpenSDK_ParamReal {
    final String accessToken;
    final String deviceId;
    final int channel;
    final int bateMode;  // 0 HD (main stream), 1 SD

    public LCOpenSDK_ParamReal(String accessToken, String deviceId, int channel, String psk, String playToken,
                               int bateMode, boolean isOpt, boolean isOpenSound, int imageSize) {
        // psk, playToken, isOpt, isOpenSound and imageSize are dropped, unlike the SDK.
        this.accessToken = accessToken;
        this.deviceId = deviceId;
        this.channel = channel;
        this.bateMode = bateMode;
    }
}
