/*
 * A data holder filled from the server's content config; UpdateDialog reads appStatus to decide
 * whether its dialog may be dismissed.
 */
package com.free.ads.bean;

import java.util.List;

/**
 * Content config from the server: the update status of the app (1 optional update, 2 forced
 * update, any other value none) and the promoted apps.
 */
public class ContentAdsConfig {
    /**
     * Left unset it is 0, which counts as no update.
     */
    private int appStatus;
    private List<ContentAdsBean> adsList;

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    public List<ContentAdsBean> getAdsList() {
        return adsList;
    }

    public void setAdsList(List<ContentAdsBean> adsList) {
        this.adsList = adsList;
    }
}
