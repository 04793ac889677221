/*
 * Stand-in for ShowcaseView's Target (not served in this form): a point on the screen to show.
 */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {
    Point getPoint();
}
