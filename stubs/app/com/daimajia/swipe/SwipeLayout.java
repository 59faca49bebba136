// Stand-in for the SwipeLayout library (com.daimajia.swipe), which no registry serves: a row whose
// first child (the buttons) shows over the second (the surface) once open(true) is called.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    private View bottomView;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bottomView = getChildAt(0);
        // Unlike the library, swiping does nothing here; the bottom view appears only through
        // open.
        bottomView.setVisibility(GONE);
        bottomView.bringToFront();
    }

    /** Shows the bottom view; the stand-in does not animate, whatever smooth says. */
    public void open(boolean smooth) {
        bottomView.setVisibility(VISIBLE);
    }
}
