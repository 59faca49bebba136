/*
 * Zooms by changing the view's scale and translation, not the image matrix. A ScaleGestureDetector
 * feeds zoom(), which clamps between 1x and 4x and clears the pan at 1x. onTouchEvent pans while
 * zoomed and keeps the parent from intercepting during a zoom or a touch with several fingers.
 */
package com.syvoria.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that zooms by touch: two fingers pinch it between 1x and 4x around their focus,
 * and one finger drags it while it is zoomed in (the pager around it then leaves the touch to it).
 * A new image shows unzoomed.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector scaleDetector;
    /**
     * The current view scale, kept between 1 and MAX_SCALE.
     */
    private float scale = 1f;
    /**
     * The last raw pointer position, from which each pan step is measured.
     */
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous event, so it multiplies the current
                // scale: 2x times 1.1 gives 2.2x.
                zoom(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        zoom(1f, 0f, 0f);
    }

    // a zoom that starts from 1x keeps its first focus as the pivot until it is back at 1x
    private void zoom(float newScale, float focusX, float focusY) {
        // The pivot moves only at 1x; moving it while zoomed would make the image jump.
        if (scale == 1f) {
            setPivotX(focusX);
            setPivotY(focusY);
        }
        // A pinch down to 0.8x clamps to 1, which then clears any pan.
        scale = Math.max(1f, Math.min(newScale, MAX_SCALE));
        setScaleX(scale);
        setScaleY(scale);
        if (scale == 1f) {
            setTranslationX(0f);
            setTranslationY(0f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Checked on every event, so once the image is back at 1x under one finger, the pager may
        // take swipes again.
        getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates, because the view's own coordinates shift as it is translated.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // No pan during a pinch, so a drag is not mixed into the zoom around the focus.
                if (scale > 1f && !scaleDetector.isInProgress()) {
                    setTranslationX(getTranslationX() + event.getRawX() - lastX);
                    setTranslationY(getTranslationY() + event.getRawY() - lastY);
                }
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
        }
        // Always consumes the event, so the rest of the gesture comes here.
        return true;
    }
}
