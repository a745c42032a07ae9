/*
 * Ranks each cached ad by the index of its source in its place's current source list and returns
 * the lowest-ranked one. Ties keep the earlier ad because the comparison is strict; an empty list
 * yields null.
 */
package com.free.ads;

import android.text.TextUtils;

import com.free.ads.bean.AdObject;
import com.free.ads.config.AdPlaceBean;
import com.free.ads.config.AdSourcesBean;

import java.util.List;

/**
 * Picks one of a place's available cached ads: the one whose source comes first in the place's
 * source order; among equals the oldest, so cached ads are used before they expire. The list is
 * in cache order (AdManager.addAd appends).
 */
public class AdSelector {
    private final List<AdObject> adObjects;

    public AdSelector(List<AdObject> adObjects) {
        this.adObjects = adObjects;
    }

    public AdObject select() {
        AdObject selected = null;
        // Starts above every possible rank, so the first ad always becomes the selection.
        int selectedRank = Integer.MAX_VALUE;
        for (AdObject adObject : adObjects) {
            int rank = rankOf(adObject);
            if (rank < selectedRank) {
                selected = adObject;
                selectedRank = rank;
            }
        }
        return selected;
    }

    /**
     * Sources are matched by ad unit id: with sources [A, B] and cache [B1, A1, A2], the ranks are
     * 1, 0, 0 and A1 wins.
     */
    private int rankOf(AdObject adObject) {
        AdPlaceBean adPlace = AdManager.getInstance().getAdPlaceBean(adObject.getAdPlaceId());
        AdSourcesBean source = adObject.getAdSourcesBean();
        if (adPlace != null && adPlace.getAdSources() != null && source != null) {
            List<AdSourcesBean> sources = adPlace.getAdSources();
            for (int i = 0; i < sources.size(); i++) {
                if (TextUtils.equals(sources.get(i).getAdPlaceID(), source.getAdPlaceID())) {
                    return i;
                }
            }
        }
        // An ad whose place or source is unknown ranks after all listed sources but still below
        // the starting rank, so it is picked when nothing else is cached.
        return Integer.MAX_VALUE - 1;
    }
}
