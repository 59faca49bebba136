/*
 * A countdown that schedules itself on the view's own queue. run() both starts and ticks the
 * count, working out the time left from elapsedRealtime, so late ticks do not add up. Set the
 * durations and the format before the first run(); reset() cancels the pending tick.
 */
package com.syvoria.common;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * A TextView that counts down a duration (seconds) once run() starts it: "mm:ss", or "hh:mm:ss"
 * in the extended format. The text turns red when no more than the warning duration is left
 * (0: never).
 */
public class ReverseChronometer extends TextView implements Runnable {
    private long overallDuration, warningDuration;
    private boolean extendedFormat;
    private long startedAt = -1;  // SystemClock.elapsedRealtime() when run() started the count

    public ReverseChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOverallDuration(long seconds) {
        overallDuration = seconds;
    }

    public void setWarningDuration(long seconds) {
        warningDuration = seconds;
    }

    public void setExtendedFormat(boolean extended) {
        extendedFormat = extended;
    }

    /** Stops the count; the next run() starts it again from the overall duration. */
    public void reset() {
        removeCallbacks(this);
        startedAt = -1;
    }

    /** Shows the time left, and again each second until none is left. */
    @Override
    public void run() {
        // Only the first run after construction or reset records the start.
        if (startedAt < 0)
            startedAt = SystemClock.elapsedRealtime();
        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        // Whole seconds, rounded down: 90 s overall after 2500 ms leaves 88, shown as 01:28.
        long left = Math.max(0L, overallDuration - elapsed / 1000L);
        // The short format does not wrap minutes: 3700 s shows as 61:40.
        setText(extendedFormat
                ? String.format(Locale.ROOT, "%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60)
                : String.format(Locale.ROOT, "%02d:%02d", left / 60, left % 60));
        if (warningDuration > 0 && left <= warningDuration)
            setTextColor(Color.RED);
        if (left > 0)
            postDelayed(this, 1000L - elapsed % 1000L);  // at the next whole second
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // So that no tick runs after the view has left the window.
        removeCallbacks(this);
    }
}
