/*
 * Turns drawable resources or instances into bitmaps. The resource overload fetches the drawable
 * through ContextCompat with the app context and passes it to the Drawable overload, which reuses
 * a bitmap the drawable already has or renders the drawable into a new one.
 */
package com.free.base.helper.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class DrawableUtils {

    private DrawableUtils() {
    }

    public static Bitmap getBitmap(int resId) {
        return getBitmap(ContextCompat.getDrawable(Utils.getApp(), resId));
    }

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size
     * (at least 1 x 1).
     */
    public static Bitmap getBitmap(Drawable drawable) {
        // A null drawable gives null instead of an exception.
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // The bitmap returned here belongs to the drawable and is not a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size, such as a ColorDrawable, report -1; the floor of 1 keeps
        // createBitmap from failing on zero or negative sizes.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas; without this the drawable would draw at its old
        // bounds, which may be empty.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
