/*
 * Fills one native-ad layout from a cached AdObject and puts it into a container. The ad's style
 * picks the layout, and the theme picks the text colour. The text views are filled and also
 * registered with the UnifiedNativeAdView so the SDK knows its assets. The ad is marked shown only
 * after it is in the container, which takes it out of further use.
 */
package com.free.ads.util;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.free.ads.R;
import com.free.ads.bean.AdObject;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class AdViewUtils {
    /**
     * This style value selects the small layout; every other style, including the default 0, gets
     * the big one.
     */
    private static final int STYLE_SMALL = 12;

    /**
     * Renders a place's native ad into the container: style 12 the small layout, any other the big
     * one; theme 1 is for a dark background (light text), any other for a light one. Returns false
     * when the ad is not an available native ad.
     */
    public static boolean showPlaceAd(AdObject adObject, FrameLayout container, int adTheme) {
        UnifiedNativeAd nativeAd = adObject.getNativeAd();
        if (nativeAd == null || !adObject.isAdAvailable()) {
            return false;
        }
        int layoutId = adObject.getAdStyle() == STYLE_SMALL ? R.layout.ad_admob_adv_unified_small_layout : R.layout.ad_admob_adv_unified_big_cta_layout;
        // Inflated without attaching, then added below after the container is cleared, so the
        // container ends up holding only this ad view.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);

        TextView headlineView = adView.findViewById(R.id.ad_headline);
        TextView bodyView = adView.findViewById(R.id.ad_body);
        TextView callToActionView = adView.findViewById(R.id.ad_call_to_action);
        headlineView.setText(nativeAd.getHeadline());
        bodyView.setText(nativeAd.getBody());
        callToActionView.setText(nativeAd.getCallToAction());
        // Only the headline and body get the theme colour; the call-to-action keeps whatever
        // colour its layout gives it.
        int textColor = ContextCompat.getColor(container.getContext(), adTheme == 1 ? R.color.ad_text_light : R.color.ad_text_dark);
        headlineView.setTextColor(textColor);
        bodyView.setTextColor(textColor);

        // Registering the views tells the SDK which view holds which asset; setNativeAd is called
        // last, once every asset view is registered.
        adView.setHeadlineView(headlineView);
        adView.setBodyView(bodyView);
        adView.setCallToActionView(callToActionView);
        adView.setNativeAd(nativeAd);

        container.removeAllViews();
        container.addView(adView);
        adObject.markShown();
        return true;
    }
}
