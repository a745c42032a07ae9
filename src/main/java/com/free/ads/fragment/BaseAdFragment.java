/*
 * Holds a loading flag that subclasses set while an ad placeholder shows and check before acting
 * on load events.
 */
package com.free.ads.fragment;

import androidx.fragment.app.Fragment;

public abstract class BaseAdFragment extends Fragment {
    private boolean loadingAds;

    public boolean getLoadingAds() {
        return loadingAds;
    }

    public void setLoadingAds(boolean loadingAds) {
        this.loadingAds = loadingAds;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
