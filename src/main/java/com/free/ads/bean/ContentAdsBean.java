/*
 * Carries the package name UpdateDialog uses to open the app or its store page.
 */
package com.free.ads.bean;

/**
 * One promoted app of the content config.
 */
public class ContentAdsBean {
    private String packageName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
