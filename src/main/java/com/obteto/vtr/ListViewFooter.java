package com.obteto.vtr;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A list footer: a spinner while a page loads and a line of text when loading ends.
 */
public class ListViewFooter extends LinearLayout {

	private final ProgressBar progress;
	private final TextView message;

	public ListViewFooter(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		progress = new ProgressBar(context);
		message = new TextView(context);
		addView(progress);
		addView(message);
	}

	public void showLoadingView() {
		progress.setVisibility(View.VISIBLE);
	}

	public void hideLoadingView() {
		progress.setVisibility(View.GONE);
	}

	public void setLoadCompleteMessage(String text) {
		message.setText(text);
	}
}
