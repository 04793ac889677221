/*
 * Stand-in for the quick-return header's ListViewScrollObserver (not served): watches a ListView
 * and reports how far its content moved since the last report (positive when it moves down) and
 * when scrolling stops.
 */
package com.manuelpeinado.quickreturnheader;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ListViewScrollObserver implements AbsListView.OnScrollListener {

    public interface OnListViewScrollListener {
        void onScrollUpDownChanged(int delta, int scrollPosition, boolean exact);

        void onScrollIdle();
    }

    private OnListViewScrollListener listener;
    private int lastFirstVisible = -1;
    private int lastTop;

    public ListViewScrollObserver(ListView listView) {
        listView.setOnScrollListener(this);
    }

    public void setOnScrollUpAndDownListener(OnListViewScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (listener != null && scrollState == SCROLL_STATE_IDLE) listener.onScrollIdle();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        if (listener == null || first == null) return;
        int top = first.getTop();
        boolean exact = firstVisibleItem == lastFirstVisible;
        int delta = exact ? top - lastTop : (firstVisibleItem < lastFirstVisible ? first.getHeight() : -first.getHeight());
        if (lastFirstVisible >= 0 && delta != 0) listener.onScrollUpDownChanged(delta, top, exact);
        lastFirstVisible = firstVisibleItem;
        lastTop = top;
    }
}
