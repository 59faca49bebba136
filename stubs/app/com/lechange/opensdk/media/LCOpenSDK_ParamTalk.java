// Stand-in for the video maker's player SDK (not served by any registry): what a talk asks for.
package com.lechange.opensdk.media;

public class LCOpenSDK_ParamTalk {
    final String accessToken;
    final String deviceId;
    final int channel;  // -1 for the device itself

    public LCOpenSDK_ParamTalk(String accessToken, String deviceId, int channel, String psk, String playToken,
                               boolean isOpt, String talkType) {
        // psk, playToken, isOpt and talkType are dropped, unlike the SDK.
        this.accessToken = accessToken;
        this.deviceId = deviceId;
        this.channel = channel;
    }
}
