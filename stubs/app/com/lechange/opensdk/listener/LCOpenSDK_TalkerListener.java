// Stand-in for the video maker's player SDK (not served by any registry): what a talk tells the app.
// Each method does nothing until the app overrides it.
package com.lechange.opensdk.listener;

public class LCOpenSDK_TalkerListener {
    /** The talk could not go on: code and the source that reports it. */
    public void onTalkResult(String code, int resultSource) {
    }

    public void onDataLength(int length) {
    }

    public void onAudioReceive(byte[] data, int length, int audioType, int sampleRate, int sampleDepth) {
    }

    public void onAudioRecord(byte[] data, int length, int audioType, int sampleRate, int sampleDepth) {
    }

    /** The talk is open: the device hears the phone's microphone. */
    public void onTalkPlayReady() {
    }
}
