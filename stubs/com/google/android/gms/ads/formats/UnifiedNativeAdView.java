// Stand-in for Google Mobile Ads (play-services-ads): UnifiedNativeAdView, the view that holds a
// native ad's asset views and reports clicks on them.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {

    private View headlineView;
    private View bodyView;
    private View callToActionView;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    /**
     * Only wires clicks on the three asset views set before this call; the library also tracks
     * impressions.
     */
    public void setNativeAd(final UnifiedNativeAd nativeAd) {
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                nativeAd.performClick();
            }
        };
        for (View view : new View[]{headlineView, bodyView, callToActionView}) {
            if (view != null) {
                view.setOnClickListener(click);
            }
        }
    }
}
