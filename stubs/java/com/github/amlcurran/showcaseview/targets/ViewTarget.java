/*
 * Stand-in for ShowcaseView's ViewTarget: the centre of one of the activity's views.
 */
package com.github.amlcurran.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

public class ViewTarget implements Target {
    private final int viewId;
    private final Activity activity;

    public ViewTarget(int viewId, Activity activity) {
        this.viewId = viewId;
        this.activity = activity;
    }

    @Override
    public Point getPoint() {
        View view = activity.findViewById(viewId);
        if (view == null) return new Point(0, 0);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }
}
