/*
 * Routes the outcome of a rating. The two handle methods act on an activity and do nothing when it
 * is null, while the on methods only log analytics events through AdEventTracker. Feedback and
 * store launches both go through RateToast so a missing handler app is handled there.
 */
package com.free.base.rate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.free.base.R;
import com.free.base.analytics.AdEventTracker;
import com.free.base.helper.util.AppInfo;
import com.free.base.rate.toast.RateToast;

/**
 * Where a rating leads: a high one to the store page, a low one to a feedback e-mail.
 */
public final class Connectivity {

    private Connectivity() {
    }

    /**
     * Opens this app's store page (the Play Store app with its tip toast, else market:// or the
     * web page).
     */
    public static void handleHighRating(FragmentActivity activity) {
        if (activity != null) {
            RateToast.launchRating(activity, activity.getPackageName());
        }
    }

    /**
     * A low rating never opens the store, only the feedback e-mail.
     */
    public static void handleLowRating(FragmentActivity activity) {
        if (activity != null) {
            sendFeedback(activity);
        }
    }

    public static void onHighRating() {
        AdEventTracker.logEvent("rate_high");
    }

    public static void onLowRating() {
        AdEventTracker.logEvent("rate_low");
    }

    public static void onRateViewShown() {
        AdEventTracker.logEvent("rate_view_shown");
    }

    /**
     * An e-mail to the feedback address, its subject naming the app and version.
     */
    public static void sendFeedback(Activity activity) {
        // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle e-mail
        // addresses. Unlike the handlers, sendFeedback does not check for a null activity.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        // feedback_subject is a format string filled with the app name first and the version name
        // second.
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject, AppInfo.getAppName(), AppInfo.getAppVersionName()));
        RateToast.startSafely(activity, Intent.createChooser(intent, activity.getString(R.string.feedback_chooser_title)));
    }
}
