// Stand-in for CirclePageIndicator (com.viewpagerindicator), which is served only as an apklib built
// against the old support ViewPager: one circle per page of the ViewPager it is given, the current
// one filled, and it forwards the pager's page changes to the listener it is given.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius;
    private int current;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        // XML attributes are ignored, so both paints start black with a hairline stroke, where the
        // library reads fill, stroke, radius and snap from the layout and its style.
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        radius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager pager) {
        // The library throws IllegalStateException here when the pager has no adapter, and this
        // one does not check.
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        current = pager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageListener) {
        listener = pageListener;
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setRadius(float circleRadius) {
        radius = circleRadius;
        requestLayout();
        invalidate();
    }

    private int pages() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(2 * radius + strokePaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    // the circles side by side, centred, one radius apart
    @Override
    protected void onDraw(Canvas canvas) {
        int count = pages();
        float step = 3 * radius;
        float x = (getWidth() - (count - 1) * step) / 2f;
        float y = getPaddingTop() + radius + strokePaint.getStrokeWidth() / 2;
        for (int i = 0; i < count; i++, x += step) {
            if (i == current)
                canvas.drawCircle(x, y, radius, fillPaint);
            canvas.drawCircle(x, y, radius, strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The fill stays put while the pager scrolls, where the library, unless snapping, slides
        // it with the scroll offset.
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        invalidate();
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }
}
