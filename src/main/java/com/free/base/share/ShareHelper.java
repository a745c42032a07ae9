/*
 * Both public methods fill a format string with the app name and the store URL. They then send the
 * text as a plain-text ACTION_SEND through a system chooser. RateToast.startSafely launches it.
 */
package com.free.base.share;

import android.app.Activity;
import android.content.Intent;

import com.free.base.R;
import com.free.base.helper.util.AppInfo;
import com.free.base.rate.toast.RateToast;

/**
 * Shares a line of text with the app's store link through the system chooser.
 */
public final class ShareHelper {

    private ShareHelper() {
    }

    public static void shareApp(Activity activity) {
        share(activity, activity.getString(R.string.share_app_text, AppInfo.getAppName(), getStoreUrl(activity)));
    }

    public static void shareReport(Activity activity) {
        share(activity, activity.getString(R.string.share_report_text, AppInfo.getAppName(), getStoreUrl(activity)));
    }

    private static String getStoreUrl(Activity activity) {
        // Built from the running package name, so the link always names the build that is
        // installed.
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    private static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        RateToast.startSafely(activity, Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)));
    }
}
