/*
 * Draws a ring with a knob and turns touches into RudderListener calls. onTouchEvent measures
 * every touch from the view's middle: ACTION_DOWN decides whether the gesture drags the knob or
 * presses the ring, ACTION_MOVE moves the knob and reports a direction, and ACTION_UP or
 * ACTION_CANCEL resets the knob and sends the closing call. dragging and direction carry the
 * gesture from one event to the next, and knobX and knobY are shared with onDraw, which draws the
 * knob at the middle plus that offset.
 */
package com.syvoria.video.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The PTZ pad: a ring with a knob in its middle. Pressing the ring tells its direction at once;
 * dragging the knob tells, at each move, the direction it points to (null near the middle), and null
 * when it is let go; a knob let go in the middle is a tap.
 */
public class LcCloudRudderView extends View {
    public interface RudderListener {
        void onDownDirection(SlideDirection direction);

        void onTap();

        void onInnerCircleDraging();

        void onMovingDirection(SlideDirection direction);
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RudderListener listener;
    private boolean dragging;
    /**
     * The direction from the last move; it stays null when no move happened or the last one was in
     * the dead zone, which is how a release is told to be a tap.
     */
    private SlideDirection direction;
    private float knobX, knobY;

    public LcCloudRudderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setColor(Color.LTGRAY);
        knobPaint.setColor(Color.DKGRAY);
    }

    public void setRudderListener(RudderListener rudderListener) {
        listener = rudderListener;
    }

    /**
     * Half the shorter side: a 200x300 view gives a ring of radius 100 and a knob of radius 33.3.
     */
    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /** The direction of a point from the middle; null within half the knob's radius. */
    private SlideDirection directionOf(float x, float y) {
        // With radius 100 the dead zone is any point under 16.7 px from the middle.
        if (Math.hypot(x, y) < radius() / 6)
            return null;
        // A tie on the diagonal goes to Up or Down: (10, -10) gives Up.
        if (Math.abs(x) > Math.abs(y))
            return x < 0 ? SlideDirection.Left : SlideDirection.Right;
        return y < 0 ? SlideDirection.Up : SlideDirection.Down;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - getWidth() / 2f, y = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press within the knob's radius starts a drag; with radius 100 that is
                // under 33.3 px from the middle.
                dragging = Math.hypot(x, y) < radius() / 3;
                direction = null;
                if (!dragging && listener != null)
                    listener.onDownDirection(directionOf(x, y));
                return true;
            case MotionEvent.ACTION_MOVE:
                // A ring press reports only on the way down; its moves are ignored.
                if (!dragging)
                    return true;
                // the knob follows the finger within the ring
                float reach = (float) Math.hypot(x, y), most = radius() * 2 / 3;
                // Clamped to two thirds of the radius: with radius 100, a finger at (120, 0) puts
                // the knob at (66.7, 0), so the knob's edge just meets the ring's.
                knobX = reach > most ? x * most / reach : x;
                knobY = reach > most ? y * most / reach : y;
                invalidate();
                // Taken from the finger, not the clamped knob; clamping scales both coordinates
                // alike, so the answer is the same.
                SlideDirection now = directionOf(x, y);
                if (listener != null) {
                    listener.onInnerCircleDraging();
                    // Sent on every move, even when it repeats the previous direction.
                    listener.onMovingDirection(now);
                }
                direction = now;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && listener != null) {
                    // A release with the last move in the dead zone, or with no move at all, is a
                    // tap; a cancel or any other release ends the drag with null.
                    if (direction == null && event.getActionMasked() == MotionEvent.ACTION_UP)
                        listener.onTap();
                    else
                        listener.onMovingDirection(null);
                }
                dragging = false;
                direction = null;
                knobX = knobY = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius(), ringPaint);
        // The knob's radius is a third of the ring's.
        canvas.drawCircle(cx + knobX, cy + knobY, radius() / 3, knobPaint);
    }
}
