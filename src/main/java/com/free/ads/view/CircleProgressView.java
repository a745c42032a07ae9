/*
 * Draws a circular progress ring whose white arc sweeps clockwise from the top in proportion to
 * progress over maxProgress, with either a close icon or centered text inside. onDraw reads the
 * state the setters change; setProgress and setShowClose redraw at once, while setText and
 * setMaxProgress take effect on the next draw. setProgressNotInUiThread uses postInvalidate so it
 * can be called off the main thread.
 */
package com.free.ads.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.free.ads.R;
import com.free.base.helper.util.DensityUtils;
import com.free.base.helper.util.DrawableUtils;

public class CircleProgressView extends View {

    private final Paint paint;
    private final RectF progressRect;
    private int maxProgress = 100;
    private int progress = 0;
    private Context context;
    private String text;
    private boolean showClose;

    public CircleProgressView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.progressRect = new RectF();
        this.paint = new Paint();
    }

    public int getMaxProgress() {
        return this.maxProgress;
    }

    public int getProgress() {
        return this.progress;
    }

    public String getText() {
        return this.text;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(233, 233, 233));
        canvas.drawColor(Color.TRANSPARENT);
        // The ring is inset 3 px, and its bottom equals its right edge, so it is a square based on
        // width alone; a 100 px wide view gives a rect from 3 to 97 on both axes.
        progressRect.left = 3;
        progressRect.top = 3;
        progressRect.right = width - 3;
        progressRect.bottom = progressRect.right;

        paint.setStrokeWidth(7);
        paint.setStyle(Paint.Style.STROKE);
        // The full-circle track is drawn fully transparent, so only the progress arc is visible.
        paint.setColor(0x00000000);
        canvas.drawArc(progressRect, -90, 360, false, paint);
        paint.setColor(context.getResources().getColor(R.color.colorWhite));

        // The start angle of -90 is 12 o'clock; for example, progress 25 of 100 sweeps 0.25 × 360
        // = 90 degrees, to 3 o'clock.
        canvas.drawArc(progressRect, -90, progress * 1f / maxProgress * 360, false, paint);

        if (showClose) {
            // The close icon takes priority over text and is drawn unscaled at the top-left
            // corner.
            canvas.drawBitmap(DrawableUtils.getBitmap(R.drawable.ad_ic_close), 0, 0, paint);
        } else if (!TextUtils.isEmpty(text)) {
            paint.setStrokeWidth(2);
            paint.setTextSize(DensityUtils.spToPx(16));
            float textWidth = paint.measureText(text, 0, text.length());

            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.SANS_SERIF);

            // x centers the measured text; the baseline is half the height less 6 px (integer
            // division), plus half of 14 dp.
            canvas.drawText(text, width / 2 - textWidth / 2, (height - 6) / 2 + DensityUtils.dpToPx(14) / 2, paint);
        }
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressNotInUiThread(final int progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
    }
}
