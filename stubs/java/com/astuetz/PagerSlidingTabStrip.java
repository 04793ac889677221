/*
 * Stand-in for the PagerSlidingTabStrip library (not served in this form): a row of tabs, one per
 * page of a ViewPager, showing the page's icon (IconTabProvider) or title. A tap selects the page,
 * and a bar of indicatorColor, indicatorHeight pixels high, marks the current tab.
 */
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The strip extends LinearLayout in this stub, so the tabs never scroll sideways. The library's
 * strip is a HorizontalScrollView that scrolls to keep the current tab in view.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    public List<View> tabViews = new ArrayList<View>();
    public int indicatorColor = 0xFFD32F2F;
    public int indicatorHeight = 6;

    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    private final Paint paint = new Paint();

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                invalidate();
                if (delegate != null) delegate.onPageScrolled(position, offset, offsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                invalidate();
                if (delegate != null) delegate.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegate != null) delegate.onPageScrollStateChanged(state);
            }
        });
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public void notifyDataSetChanged() {
        removeAllViews();
        tabViews.clear();
        // A pager without an adapter throws NullPointerException here. The library's setViewPager
        // checks for this first and throws IllegalStateException.
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            View tab;
            if (pager.getAdapter() instanceof IconTabProvider) {
                tab = new ImageButton(getContext());
                tab.setBackgroundColor(Color.TRANSPARENT);
            } else {
                TextView text = new TextView(getContext());
                text.setGravity(Gravity.CENTER);
                text.setText(pager.getAdapter().getPageTitle(i));
                tab = text;
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            tabViews.add(tab);
        }
        updateTabStyles();
    }

    public void updateTabStyles() {
        for (int i = 0; i < tabViews.size(); i++) {
            View tab = tabViews.get(i);
            if (tab instanceof ImageButton) {
                ((ImageButton) tab).setImageResource(((IconTabProvider) pager.getAdapter()).getPageIconResId(i));
            } else {
                ((TextView) tab).setTextColor(i == pager.getCurrentItem() ? indicatorColor : Color.DKGRAY);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pager == null || tabViews.isEmpty()) return;
        // The bar is drawn only under the current tab, so it jumps when the page changes. The
        // library slides it between tabs by the pager's scroll offset.
        View current = tabViews.get(Math.min(pager.getCurrentItem(), tabViews.size() - 1));
        paint.setColor(indicatorColor);
        canvas.drawRect(current.getLeft(), getHeight() - indicatorHeight, current.getRight(), getHeight(), paint);
    }
}
