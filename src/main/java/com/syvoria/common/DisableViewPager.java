/*
 * Switches all touch handling on or off with one flag, both when intercepting and in its own touch
 * handling.
 */
package com.syvoria.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose paging by touch can be switched off (setPagingEnabled(false)), for instance
 * while the page shown is still loading. setCurrentItem keeps working.
 */
public class DisableViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public DisableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuit: while paging is off, the superclass never sees the event, so a drag
        // cannot even begin.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false hands the touch back to the parent.
        return pagingEnabled && super.onTouchEvent(event);
    }
}
