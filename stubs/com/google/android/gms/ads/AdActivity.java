// Stand-in for Google Mobile Ads (play-services-ads): AdActivity, the screen a full-screen ad is
// shown in. It shows a plain test ad with a close button; the ad's listener hears opened,
// clicked and closed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdActivity extends Activity {

    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = InterstitialAd.showing;
        InterstitialAd.showing = null;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        TextView content = new TextView(this);
        content.setText("Test Ad");
        content.setTextColor(Color.BLACK);
        content.setTextSize(24);
        content.setGravity(Gravity.CENTER);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener() != null) {
                    // A click here only reports onAdClicked and stays on the ad; a real ad click
                    // also opens the advertiser's page.
                    listener().onAdClicked();
                }
            }
        });
        root.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        TextView close = new TextView(this);
        close.setText("X");
        close.setTextColor(Color.BLACK);
        close.setTextSize(20);
        close.setPadding(32, 32, 32, 32);
        close.setContentDescription("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(root);
        if (listener() != null) {
            listener().onAdOpened();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && listener() != null) {
            listener().onAdClosed();
        }
    }

    private AdListener listener() {
        return ad == null ? null : ad.getAdListener();
    }
}
