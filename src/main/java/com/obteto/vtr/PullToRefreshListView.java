package com.obteto.vtr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose header holds a pull hint and a second list (vtractivelist). Pulling the list
 * down from its top past a threshold and letting go calls the refresh listener; the hint shows
 * "refreshing" until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float PULL_THRESHOLD_DP = 60;

	private final LinearLayout header;
	private final TextView hint;
	private OnRefreshListener onRefreshListener;
	private float startY = -1;
	private boolean refreshing = false;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		hint = new TextView(context);
		hint.setGravity(Gravity.CENTER);
		hint.setText("Húzd le a frissítéshez");
		header.addView(hint);
		ListView active = new ListView(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// shows every row: a list inside a list header gets no height of its own
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
			}
		};
		active.setId(R.id.vtractivelist);
		// takes no focus: out of touch mode the two lists would take it from each other in every
		// layout, and each change of focus asks for another layout
		active.setFocusable(false);
		header.addView(active);
		addHeaderView(header, null, false);
	}

	public View getHeaderView() {
		return header;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		hint.setText("Húzd le a frissítéshez");
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float threshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = atTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && atTop()) startY = event.getY();
			if (startY >= 0 && !refreshing) {
				hint.setText(event.getY() - startY > threshold ? "Engedd el a frissítéshez" : "Húzd le a frissítéshez");
			}
			break;
		case MotionEvent.ACTION_UP:
			if (startY >= 0 && !refreshing && event.getY() - startY > threshold) {
				refreshing = true;
				hint.setText("Frissítés…");
				if (onRefreshListener != null) onRefreshListener.onRefresh();
			}
			startY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}
}
