/*
 * Wraps a ShapeDrawable so the caller can read and change its shape's size, and stores an x and y
 * offset for the caller to use. Width, height and resize go straight to the drawable's current
 * shape. The offsets are only kept here and are never applied to the drawable.
 */
package com.free.base.utils;

import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;

public class ShapeDrawableWrapper {
    private ShapeDrawable drawable;
    private float offsetX = 0;
    private float offsetY = 0;

    public ShapeDrawableWrapper(ShapeDrawable drawable) {
        this.drawable = drawable;
    }

    public void applyPaint(Paint paint) {
    }

    public float getHeight() {
        return drawable.getShape().getHeight();
    }

    public ShapeDrawable getDrawable() {
        return drawable;
    }

    public float getWidth() {
        return drawable.getShape().getWidth();
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void resize(float w, float h) {
        drawable.getShape().resize(w, h);
    }

    public void setOffsetX(float x) {
        offsetX = x;
    }

    public void setOffsetY(float y) {
        offsetY = y;
    }
}
