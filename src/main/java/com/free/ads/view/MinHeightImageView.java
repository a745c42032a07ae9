/*
 * An image view that, after inflation, hides its parent container when that parent's height is
 * below the ad_native_icon_height dimension. Each constructor reads the threshold through
 * setupViews, and onFinishInflate posts the check so it runs after the parent has had a chance to
 * be measured.
 */
package com.free.ads.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

import com.free.ads.R;
import com.free.ads.log.AdLog;

public class MinHeightImageView extends AppCompatImageView {

    private float minHeight;

    public MinHeightImageView(Context context) {
        super(context);

        setupViews(context);
    }

    public MinHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupViews(context);
    }

    public MinHeightImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupViews(context);
    }

    private void setupViews(Context context) {
        // getDimension converts the resource to pixels as a float, so the later comparison with
        // the parent's height is in pixels.
        minHeight = context.getResources().getDimension(R.dimen.ad_native_icon_height);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Hide the parent once laid out if it is shorter than the minimum height
        post(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup parentGroup = (ViewGroup) parent;
                    if (parentGroup.getHeight() < minHeight) {
                        // GONE removes the whole parent and its space from the layout, and nothing
                        // here makes it visible again.
                        parentGroup.setVisibility(View.GONE);
                    }
                    AdLog.debug("minHeight = " + minHeight + " parentHeight = " + parentGroup.getHeight());
                }
            }
        });
    }
}
