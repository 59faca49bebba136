// Stand-in for the video maker's player SDK (not served by any registry): the talk to a device, one
// at a time. It has no microphone or device to reach: a talk with a session token opens (the
// listener hears onTalkPlayReady), one without is refused with result source 99.
package com.lechange.opensdk.media;

import android.os.Handler;
import android.os.Looper;

import com.lechange.opensdk.listener.LCOpenSDK_TalkerListener;

public class LCOpenSDK_Talk {
    /** The source of the results the stand-in reports itself: the talk could not be asked for. */
    static final int SOURCE_REFUSED = 99;
    private static LCOpenSDK_TalkerListener listener;
    private static Handler handler;

    public static void setListener(LCOpenSDK_TalkerListener talkerListener) {
        listener = talkerListener;
    }

    /** Starts a talk; the answer comes later on the main thread. */
    public static int playTalk(LCOpenSDK_ParamTalk param) {
        stopTalk();
        handler = new Handler(Looper.getMainLooper());
        final LCOpenSDK_TalkerListener told = listener;
        // Only the token is checked and the audio callbacks never fire, where the SDK's talk
        // carries sound both ways between phone and device.
        final boolean refused = param.accessToken == null || param.accessToken.isEmpty();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (told == null)
                    return;
                if (refused)
                    told.onTalkResult("-1", SOURCE_REFUSED);
                else
                    told.onTalkPlayReady();
            }
        });
        return 0;
    }

    public static int stopTalk() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
        return 0;
    }
}
