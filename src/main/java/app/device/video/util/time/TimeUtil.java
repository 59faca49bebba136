/*
 * Converts between epoch milliseconds and the cloud's text time, with a new SimpleDateFormat on
 * every call, since one instance must not be shared between threads.
 */
package app.device.video.util.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** The video cloud's times, "yyyy-MM-dd HH:mm:ss" in the phone's time zone, to and from milliseconds since 1970. */
public class TimeUtil {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String formatTime(long time) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(time);
    }

    /** 0 for a text that is not such a time. */
    public static long parseTime(String time) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            // Callers must read 0 as no time.
            return 0;
        }
    }
}
