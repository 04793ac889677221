/*
 * Stand-in for NotifyingScrollView (not served): a ScrollView that tells its listener of each
 * scroll change.
 */
package com.cyrilmottier.android.translucentactionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NotifyingScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);

        void onScrollIdle();
    }

    public NotifyingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
