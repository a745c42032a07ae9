/*
 * ObjectAnimator can animate a view's layout width through this getter and setter pair. The view
 * must already have layout params, set by a parent or by hand, or both methods throw.
 */
package com.free.base.view;

import android.view.View;

/**
 * Exposes a view's layout width as the "width" property for ObjectAnimator.
 */
public class ViewWrapper {
    private final View target;

    public ViewWrapper(View target) {
        this.target = target;
    }

    public int getWidth() {
        // Returns the params value, which may be MATCH_PARENT (-1) or WRAP_CONTENT (-2) rather
        // than pixels.
        return target.getLayoutParams().width;
    }

    public void setWidth(int width) {
        target.getLayoutParams().width = width;
        target.requestLayout();
    }
}
