/*
 * Ad close callback for a disconnect: when the ad closes it opens the fragment's stop report
 * without another ad, and ignores clicks.
 */
package com.free.vpn.main.fragment;

import com.free.ads.listener.AdClickListener;

class MsgAdListener implements AdClickListener {
    final ConnectFragment fragment;

    MsgAdListener(ConnectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onAdClosed() {
        fragment.openConnReport("action_stop", false);
    }
}
