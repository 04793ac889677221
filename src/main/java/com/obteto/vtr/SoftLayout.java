package com.obteto.vtr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Root of the login screen. It tells its listener when the soft keyboard shows or hides, seen as
 * the layout's height shrinking by more than a quarter of the window or growing back.
 */
public class SoftLayout extends LinearLayout {

	public interface OnSoftKeyboardListener {
		void onShown();
		void onHidden();
	}

	private OnSoftKeyboardListener listener;
	private boolean shown = false;

	public SoftLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		int windowHeight = getResources().getDisplayMetrics().heightPixels;
		boolean nowShown = height > 0 && height < windowHeight * 3 / 4;
		if (listener != null && nowShown != shown) {
			if (nowShown) listener.onShown(); else listener.onHidden();
		}
		shown = nowShown;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
