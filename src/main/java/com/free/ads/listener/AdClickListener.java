/*
 * AdObject calls these from its interstitial's SDK listener, when a callback is set.
 */
package com.free.ads.listener;

/**
 * Events of a shown ad, attached by AdManager.showAdWithCallback.
 */
public interface AdClickListener {

    void onAdClicked();

    void onAdClosed();
}
