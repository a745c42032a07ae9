/*
 * Fills the view with a repeating multi-color linear gradient and scrolls it diagonally by
 * translating the shader a little each frame. onSizeChanged builds a gradient sized to the view,
 * onDraw advances progress and moves the gradient through updateShaderMatrix, and while animating
 * is true each draw requests the next one.
 */
package com.free.ads.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class AnimationBackgroundView extends View {

    /**
     * The last color repeats the first, so the REPEAT tiling joins without a seam; 11 colors give
     * 10 segments.
     */
    private static int[] COLORS = {
            0xfffe8b4a,//亮橘色
            0xffeb395e,
            0xffcf488b,
            0xff9e58b7,
            0xff7a6abe,
            0xff428ac5,
            0xff34a3a9,
            0xff43c379,
            0xff88b761,
            0xffddbe3e,
            0xfffe8b4a
    };
    /**
     * Setting this false ends the redraw loop after the next draw.
     */
    public boolean animating = true;
    private LinearGradient gradient;
    private float progress;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * The per-frame step is 0.01 + ratio × 0.09: the default 0.01 gives 0.0109, and a ratio of 1
     * gives 0.1.
     */
    private float accelerateRatio = 0.01f;

    public AnimationBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final Matrix[] gradientMatrices = {
            new Matrix(),
            new Matrix(),
            new Matrix(),
            new Matrix(),
            new Matrix()
    };
    /**
     * Starts at -1 so the first call uses matrix 0; after that the index walks round-robin through
     * the five matrices.
     */
    private int matrixIndex = -1;

    private void updateShaderMatrix(int width, int height) {
        matrixIndex++;
        Matrix gradientMatrix = gradientMatrices[matrixIndex % gradientMatrices.length];
        gradientMatrix.reset();
        gradientMatrix.setTranslate(width * progress, height * progress);
        gradient.setLocalMatrix(gradientMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Progress wraps at 10 (COLORS.length - 1); that is one full gradient period, so the wrap
        // matches the tiling and the color does not jump.
        progress += 0.01f + accelerateRatio * 0.09;
        progress %= COLORS.length - 1;
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        updateShaderMatrix(width, height);
        canvas.drawRect(0, 0, width, height, paint);
        if (animating) {
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int colorSize = COLORS.length - 1;
        float[] offsets = new float[COLORS.length];
        // With 10 segments, step is 0.1, giving offsets 0, 0.1, … 1.0, one for each color.
        float step = 1f / colorSize;
        for (int i = 0; i < colorSize + 1; i++) {
            offsets[i] = step * i;
        }

        // The gradient runs from (0,0) to (w·10, h·10), so each color segment spans one view width
        // and height along the diagonal, matching the translation of width × progress in
        // updateShaderMatrix.
        gradient = new LinearGradient(0, 0, w * colorSize, h * colorSize,
                COLORS, offsets, Shader.TileMode.REPEAT);
        paint.setShader(gradient);

        // Applies the current progress to the new gradient so that a resize does not restart the
        // animation.
        updateShaderMatrix(w, h);
        invalidate();
    }

    public void setAccelerateRatio(float ratio) {
        this.accelerateRatio = ratio;
        invalidate();
    }
}
