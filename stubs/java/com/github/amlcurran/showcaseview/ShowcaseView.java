/*
 * Stand-in for the ShowcaseView library (not served in this form): a dimmed overlay over the
 * activity with a marker at the target and a title and text beside it. A tap calls the click
 * listener; build() shows or updates the overlay; destroy() removes it and sets the finish flag
 * (a boolean preference) to true.
 */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends FrameLayout {

    private final Activity activity;
    private final View marker;
    private final LinearLayout texts;
    private final TextView title;
    private final TextView text;
    private String finishFlag;
    private Target target;

    ShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(0xB0000000);
        setClickable(true);
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        // A translucent square marks the target in this stub. The library cuts a round,
        // see-through hole around the target, leaving the target undimmed.
        marker = new View(activity);
        marker.setBackgroundColor(0x80FFFFFF);
        addView(marker, new LayoutParams(size, size));
        texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(size / 2, 0, size / 2, 0);
        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        texts.addView(title);
        texts.addView(text);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void place() {
        Point p = target == null ? new Point(0, 0) : target.getPoint();
        LayoutParams markerParams = (LayoutParams) marker.getLayoutParams();
        markerParams.leftMargin = Math.max(0, p.x - markerParams.width / 2);
        markerParams.topMargin = Math.max(0, p.y - markerParams.height / 2);
        marker.setLayoutParams(markerParams);
        LayoutParams textParams = (LayoutParams) texts.getLayoutParams();
        textParams.topMargin = markerParams.topMargin + markerParams.height * 2;
        texts.setLayoutParams(textParams);
    }

    public static class Builder {
        private final ShowcaseView view;

        public Builder(Activity activity) {
            view = new ShowcaseView(activity);
        }

        /**
         * Ignored in this stub. In the library this switches the overlay to its Material-style
         * showcase drawing.
         */
        public Builder withMaterialShowcase() {
            return this;
        }

        public Builder setFinishFlag(String preferenceKey) {
            view.finishFlag = preferenceKey;
            return this;
        }

        public Builder setTarget(Target target) {
            view.target = target;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            view.title.setText(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.text.setText(text);
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            view.setOnClickListener(listener);
            return this;
        }

        public ShowcaseView build() {
            if (view.getParent() == null) {
                ViewGroup content = (ViewGroup) view.activity.findViewById(android.R.id.content);
                content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            view.place();
            return view;
        }

        public void destroy() {
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            if (view.finishFlag != null) {
                PreferenceManager.getDefaultSharedPreferences(view.activity).edit().putBoolean(view.finishFlag, true).commit();
            }
        }
    }
}
