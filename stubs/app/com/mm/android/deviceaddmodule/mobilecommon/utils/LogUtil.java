// Stand-in for the video maker's module (not served by any registry): its log, which writes to
// Android's log.
package com.mm.android.deviceaddmodule.mobilecommon.utils;

import android.util.Log;

public class LogUtil {
    public static void debugLog(String tag, String message) {
        Log.d(tag, message);
    }

    public static void errorLog(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
