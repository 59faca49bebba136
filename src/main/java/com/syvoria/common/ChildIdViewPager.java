/*
 * Lets one nested scrolling view keep the swipes made inside a ViewPager. On each intercept check
 * it finds that child by id, and if the touch lies on the child's visible area on screen, it does
 * not take the gesture.
 */
package com.syvoria.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that leaves to one child (set by id with setChildId) the swipes that start on it, so
 * a horizontally scrolling row inside a page scrolls instead of turning the page.
 */
public class ChildIdViewPager extends ViewPager {
    private int childId;

    public ChildIdViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChildId(int id) {
        childId = id;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Id 0, the default, turns the exception off.
        View child = childId == 0 ? null : findViewById(childId);
        Rect bounds = new Rect();
        // Raw screen coordinates are compared with global bounds, so both are in the same space.
        if (child != null && child.isShown() && child.getGlobalVisibleRect(bounds)
                && bounds.contains((int) event.getRawX(), (int) event.getRawY()))
            return false;
        return super.onInterceptTouchEvent(event);
    }
}
