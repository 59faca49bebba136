/*
 * Builds one tab TextView per adapter page in a strip that scrolls sideways, and keeps it in step
 * with the pager. A tap on a tab moves the pager. A page listener it registers recolours the tabs
 * and scrolls the selected one into view, then passes each event on. setViewPager needs the
 * adapter to be on the pager already. The outside listener may be set before or after, because it
 * is read at each event.
 */
package com.syvoria.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A strip of tabs above a ViewPager, one per page with the adapter's page title. A tap on a tab
 * shows its page, the selected page's tab is marked, and page changes are handed on to the listener
 * set with setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int SELECTED_COLOR = Color.rgb(0x1e, 0x88, 0xe5);
    private final LinearLayout strip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        // One child holds all the tabs, as a HorizontalScrollView takes only one child.
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Tabs from an earlier call are removed before the new ones are built.
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 12 dp in pixels; at density 2 that is 24 px on each side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy of the index for the click lambda, which cannot capture the changing i.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            // The field is read at click time, so tabs drive the pager set last.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(page));
            strip.addView(tab);
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (pageListener != null)
                    pageListener.onPageScrolled(position, offset, offsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                markSelected(position);
                if (pageListener != null)
                    pageListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageListener != null)
                    pageListener.onPageScrollStateChanged(state);
            }
        });
        // Marks the page already shown, since onPageSelected does not fire for it.
        markSelected(pager.getCurrentItem());
    }

    private void markSelected(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            tab.setTextColor(i == position ? SELECTED_COLOR : Color.DKGRAY);
            if (i == position)
                smoothScrollTo(tab.getLeft(), 0);
        }
    }
}
