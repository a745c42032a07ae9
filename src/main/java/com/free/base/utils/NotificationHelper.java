/*
 * Builds and posts the app's status notifications: network off, network changed, plain messages,
 * connection speed and a custom action. Every notify method posts under the same id 199, so each
 * new notification replaces the one shown, and cancelNotification clears it. The builders share
 * one low-importance channel, except buildLevelNotification, which uses its own channel so it can
 * sound and vibrate. Each notification is a group summary in the same group, and all but the
 * action one open the app through the single cached intent from getLaunchIntent.
 */
package com.free.base.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.orhanobut.logger.Logger;

import com.free.base.AppLifecycle;
import com.free.base.AppManager;
import com.free.base.R;
import com.free.base.bean.NotificationBaseParam;
import com.free.base.helper.util.AppInfo;
import com.free.base.helper.util.DrawableUtils;
import com.free.base.helper.util.TimeUtils;
import com.free.base.helper.util.Utils;

public class NotificationHelper {
    /**
     * These statics are read from AppInfo once, when the class is first loaded, and are never
     * refreshed afterward.
     */
    public static String appName = AppInfo.getAppName();
    public static String packageName = AppInfo.getAppPackageName();
    public static Bitmap defaultIcon = DrawableUtils.getBitmap(AppInfo.getAppIcon());
    /**
     * Filled on first use by getLaunchIntent and then reused by every content intent that opens
     * the app.
     */
    public static Intent viewIntent = null;
    /**
     * Group key shared by every notification built here, made specific to the app by the package
     * prefix.
     */
    public final static String NOTIFICATION_TYPE_KEY = AppInfo.getAppPackageName() + ".notification_type";

    /**
     * Builds, but does not post, the same network-off notification that notifyNetworkOff posts, so
     * the caller must hand it to a manager or service itself; level 0 gives it the error colour.
     */
    public static Notification buildNetworkOffNotification(Context context) {
        String title = context.getString(R.string.notify_is_off_title, appName);
        String content = Utils.getApp().getString(R.string.notify_is_off_content);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return buildDefaultNotification(context, manager, title, content, false, 0);
    }

    /**
     * Channel my_channel_01, the current country's flag as large icon, a title of the country name
     * plus elapsed connection time, and text from param.getExtra(). It is marked ongoing so the
     * user cannot swipe it away, and it is reached only through notifyNetworkSpeed.
     */
    private static Notification buildNetworkSpeedNotification(Context context, NotificationBaseParam param) {
        String channedId = "my_channel_01";
        CharSequence name = appName;
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Channels exist only from Android O; re-creating an existing id keeps the importance it
        // already has, so this can run on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channedId, name, importance);
            param.getNotificationManager().createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channedId);
        builder.setSmallIcon(R.drawable.ic_notification);
        long connectTime = AppManager.getInstance().getConnectTime();
        String title = context.getString(R.string.notify_network_speed_title, param.getCurrentCountryName());
        // Only a positive connect time adds elapsed time; for example, a span of 3725 becomes
        // '01:02:05', and the title gets two spaces and that text.
        if (connectTime > 0) {
            String elapsed = TimeFormatter.formatDuration(TimeUtils.getTimeSpanByNow(connectTime, 1000));
            if (!TextUtils.isEmpty(elapsed)) {
                title += "  " + elapsed;
            }
        }
        builder.setLargeIcon(param.getCurrentCountryFlag());
        builder.setContentTitle(title);
        builder.setContentText(param.getExtra());
        builder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        builder.setGroup(NOTIFICATION_TYPE_KEY);
        builder.setGroupSummary(true);
        builder.setShowWhen(true);
        builder.setCategory("service");
        builder.setColor(ContextCompat.getColor(context, R.color.success_text));
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification that uses the shared
        // launch intent share one PendingIntent; FLAG_IMMUTABLE is required for PendingIntents on
        // Android 12 and later.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, getLaunchIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    /**
     * Notification for network-change alerts: a default-importance channel with vibration, lights
     * and badge, the given title and text, and an accent colour chosen from level.
     */
    public static android.app.Notification buildLevelNotification(Context context, NotificationManager manager, String title, String content, boolean soundAndVibrate, int level) {
        // A channel of its own: one created first at low importance would keep its settings.
        String channedId = "my_channel_02";
        CharSequence name = appName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channedId, name, NotificationManager.IMPORTANCE_DEFAULT);
            // These channel settings only take effect when my_channel_02 is first created; after
            // that the system keeps its stored values.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400});
            mChannel.setBypassDnd(true);
            mChannel.setShowBadge(true);
            mChannel.enableLights(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.setLightColor(Color.RED);
            manager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channedId);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(defaultIcon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        builder.setGroup(NOTIFICATION_TYPE_KEY);
        builder.setGroupSummary(true);
        builder.setShowWhen(true);
        builder.setCategory("service");
        // Priority matters only before Android O; from O on, the channel's importance decides how
        // the notification is shown.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // DEFAULT_ALL adds sound, vibration and lights only on pre-O devices; on O and later the
        // channel controls them.
        if (soundAndVibrate) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        // level: 0 = error, 1 = warning, 2 = success
        switch (level) {
            // A level outside 0 to 2 matches no case and leaves the builder's default colour.
            case 0:
                builder.setColor(ContextCompat.getColor(context, R.color.error_text));
                break;
            case 1:
                builder.setColor(ContextCompat.getColor(context, R.color.warning_text));
                break;
            case 2:
                builder.setColor(ContextCompat.getColor(context, R.color.success_text));
                break;
        }
        builder.setContentIntent(PendingIntent.getActivity(context, 0, getLaunchIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    /**
     * General notification on the low-importance channel my_channel_01, used by the network-off
     * and message paths.
     */
    public static android.app.Notification buildDefaultNotification(Context context, NotificationManager manager, String title, String content, boolean soundAndVibrate, int level) {
        String channedId = "my_channel_01";
        CharSequence name = appName;
        int importance = NotificationManager.IMPORTANCE_LOW;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channedId, name, importance);
            manager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channedId);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(defaultIcon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        builder.setGroup(NOTIFICATION_TYPE_KEY);
        builder.setGroupSummary(true);
        builder.setShowWhen(true);
        builder.setCategory("service");


        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Same mapping as buildLevelNotification: 0 error, 1 warning, 2 success, and any other
        // value sets no colour.
        switch (level) {
            case 0:
                builder.setColor(ContextCompat.getColor(context, R.color.error_text));
                break;
            case 1:
                builder.setColor(ContextCompat.getColor(context, R.color.warning_text));
                break;
            case 2:
                builder.setColor(ContextCompat.getColor(context, R.color.success_text));
                break;
        }
        builder.setContentIntent(PendingIntent.getActivity(context, 0, getLaunchIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    /**
     * Notification titled with the app name whose tap starts an activity for actionName inside
     * this package, in place of the shared launch intent.
     */
    public static android.app.Notification buildActionNotification(Context context, String content, String actionName) {
        String channedId = "my_channel_01";
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = appName;
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channedId, name, importance);
            manager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channedId);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(defaultIcon);
        builder.setContentTitle(appName);
        builder.setContentText(content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        builder.setGroup(NOTIFICATION_TYPE_KEY);
        builder.setGroupSummary(true);
        builder.setShowWhen(true);
        builder.setCategory("service");
        builder.setColor(ContextCompat.getColor(context, R.color.success_text));
        // A new intent per call, so its PendingIntent differs per action name; two calls with the
        // same action still share one PendingIntent through request code 0.
        Intent intent = new Intent();
        intent.setAction(actionName);
        intent.setPackage(packageName);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    /**
     * Returns one shared ACTION_VIEW intent limited to this package, created on first use; the
     * same object is handed to every caller, so changing it changes every later notification's tap
     * target.
     */
    public static Intent getLaunchIntent() {
        if (viewIntent == null) {
            viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.setPackage(packageName);
        }
        return viewIntent;
    }

    /**
     * Posts the network-off notification under id 199 with the error colour; any exception raised
     * along the way is printed and dropped.
     */
    public static void notifyNetworkOff(Context context) {
        try {
            String title = context.getString(R.string.notify_is_off_title, appName);
            String content = Utils.getApp().getString(R.string.notify_is_off_content);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(199, buildDefaultNotification(context, manager, title, content, false, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts content under the app name with the warning colour, replacing whatever id 199 showed;
     * unlike the other notify methods it lets exceptions propagate.
     */
    public static void notifyMessage(Context context, String content) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(199, buildDefaultNotification(context, manager, appName, content, false, 1));
    }

    /**
     * Shortcut for notifyNetChange with no sound or vibration.
     */
    public static void notifyNetChanged(Context context) {
        notifyNetChange(context, false);
    }

    /**
     * Posts a network-change alert only while the app is in the background; in the foreground it
     * only logs.
     */
    public static void notifyNetChange(Context context, boolean soundAndVibrate) {
        try {
            boolean isForeground = AppLifecycle.isAppForeground();
            Logger.d("startNetChangeNotify soundAndVibrate = " + soundAndVibrate + " appForeground = " + isForeground);
            if (!isForeground) {
                String title = context.getString(R.string.notify_net_changed_title);
                String content = context.getString(R.string.notify_net_changed_content);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses the level channel with level 0, so the alert shows the error colour and
                // plays the defaults when soundAndVibrate is true.
                manager.notify(199, buildLevelNotification(context, manager, title, content, soundAndVibrate, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes whichever notification currently holds id 199, since all notify methods share that
     * id.
     */
    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(199);
    }

    /**
     * A null param is ignored; otherwise the param supplies both manager and context, and the
     * speed notification replaces anything under id 199.
     */
    public static void notifyNetworkSpeed(NotificationBaseParam param) {
        if (param != null) {
            param.getNotificationManager().notify(199, buildNetworkSpeedNotification(param.getContext(), param));
        }
    }
}
