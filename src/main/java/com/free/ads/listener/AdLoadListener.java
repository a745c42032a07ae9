/*
 * AdLoader calls onLoadStart from load(), then onAdLoaded or onLoadFailed when the run ends,
 * unless it was cancelled.
 */
package com.free.ads.listener;

import com.free.ads.bean.AdObject;

/**
 * Result of one AdLoader run, or of AdManager.getAdAsync.
 */
public interface AdLoadListener {

    void onLoadStart();

    void onLoadFailed(int errorCode);

    void onAdLoaded(AdObject adObject);
}
