/*
 * Holds the data for the connection notification and fetches the flag bitmap asynchronously.
 * updateParams stores the country, clears the old flag and starts a Picasso load into flagTarget,
 * whose onBitmapLoaded fills in the flag. Until that happens, or when loading fails,
 * getCurrentCountryFlag returns null, so callers must handle a missing flag. destroy cancels a
 * pending load and drops the bitmap.
 */
package com.free.base.bean;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.free.base.utils.FlagUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * What the connection notification shows: the server's country (name and flag) and an extra
 * line. The flag is loaded from its URL in the background and kept once it arrives.
 */
public class NotificationBaseParam {
    /**
     * Used to look up the notification manager and handed out through getContext.
     */
    private Context context;
    private NotificationManager notificationManager;
    private String countryCode;
    private String currentCountryName;
    private Bitmap currentCountryFlag;
    private String extra;
    private boolean soundAndVibrate;

    /**
     * Kept in a field because Picasso holds targets only weakly, and the same instance lets
     * cancelRequest in destroy find the pending load.
     */
    private final Target flagTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            currentCountryFlag = bitmap;
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    public NotificationBaseParam(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void updateParams(String countryCode, String countryName) {
        this.countryCode = countryCode;
        this.currentCountryName = countryName;
        // Cleared first, so a notification built while the new flag loads does not show the
        // previous country's flag.
        this.currentCountryFlag = null;
        // Exceptions while starting the load are caught, so the code and name are still updated
        // and only the flag is missing.
        try {
            Picasso.get().load(FlagUtils.getFlagUrl(countryCode)).into(flagTarget);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        try {
            Picasso.get().cancelRequest(flagTarget);
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentCountryFlag = null;
    }

    public Context getContext() {
        return context;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCurrentCountryName() {
        return currentCountryName;
    }

    public Bitmap getCurrentCountryFlag() {
        return currentCountryFlag;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setSoundAndVibrate(boolean soundAndVibrate) {
        this.soundAndVibrate = soundAndVibrate;
    }
}
