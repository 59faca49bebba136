// Stand-in for the video maker's player SDK (not served by any registry): which recording on a
// device's SD card a playback asks for; begin and end in milliseconds since 1970.
package com.lechange.opensdk.media;

public class LCOpenSDK_ParamDeviceRecord {
    final String accessToken;
    final String deviceId;
    final int channel;
    final String recordId;
    final long beginTime;
    final long endTime;
    final int offsetTime;  // seconds into the recording

    public LCOpenSDK_ParamDeviceRecord(String accessToken, String deviceId, int channel, String psk, String playToken,
                                       String recordId, long beginTime, long endTime, int offsetTime, int bateMode, boolean isOpt) {
        // psk, playToken, bateMode and isOpt are dropped here, unlike the SDK's class.
        this.accessToken = accessToken;
        this.deviceId = deviceId;
        this.channel = channel;
        this.recordId = recordId;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.offsetTime = offsetTime;
    }
}
