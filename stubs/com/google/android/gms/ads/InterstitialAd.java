// Stand-in for Google Mobile Ads (play-services-ads): InterstitialAd, a full-screen ad.
// A request for a non-empty ad unit is filled with a plain test ad; the load result is posted on
// the main looper. show() opens AdActivity, which shows the test ad until it is closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {

    /** The ad AdActivity is showing. */
    static InterstitialAd showing;

    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        // Can be set again here; the library throws IllegalStateException on a second call.
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest adRequest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A missing ad unit gives an INVALID_REQUEST failure here; the library throws
                // IllegalStateException from loadAd instead.
                if (TextUtils.isEmpty(adUnitId)) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * An ad is shown once; it is no longer loaded afterwards.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        showing = this;
        Intent intent = new Intent(context, AdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
