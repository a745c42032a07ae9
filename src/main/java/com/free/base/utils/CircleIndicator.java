/*
 * A custom view that draws a row of dots from a ViewPager's adapter count and current item.
 * setViewPager stores the pager and registers a listener that redraws on each page selection.
 * onDraw reads the count and position afresh every time. Until a pager with an adapter is set,
 * nothing is drawn.
 */
package com.free.base.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager; the current page's dot is opaque, the others faded.
 */
public class CircleIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;

    public CircleIndicator(Context context) {
        super(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Only a page selection triggers a redraw. A change in the adapter's count shows at the
        // next draw from any other cause.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // Radius is 3 dp and the gap between centres is three radii. With density 2 that is a 6 px
        // radius and an 18 px gap.
        float radius = getResources().getDisplayMetrics().density * 3;
        float gap = radius * 3;
        // Centres the row: with 3 pages and an 18 px gap, startX is width/2 - 18, so dots sit at
        // width/2 - 18, width/2 and width/2 + 18. A count of 0 draws nothing.
        float startX = getWidth() / 2f - (count - 1) * gap / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(Color.WHITE);
            // Alpha is set after the colour because setColor also replaces the alpha with the
            // colour's own.
            paint.setAlpha(i == viewPager.getCurrentItem() ? 255 : 100);
            canvas.drawCircle(startX + i * gap, getHeight() / 2f, radius, paint);
        }
    }
}
