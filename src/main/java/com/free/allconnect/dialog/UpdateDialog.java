/*
 * Builds the dialog once from the content config and the given install state; its owner then
 * refreshes that state through updateInstallState. The forced flag, read once at construction,
 * hides the later button and turns off both ways of cancelling. onAction decides between launching
 * the app and opening its store listing from the stored flag alone.
 */
package com.free.allconnect.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.free.ads.AdManager;
import com.free.ads.bean.ContentAdsBean;
import com.free.ads.bean.ContentAdsConfig;
import com.free.allconnect.R;
import com.free.base.dialog.BaseDialog;

/**
 * Asks the user to move to the app the content config promotes (its first content ad). While
 * that app is not installed the button opens its store page; once installed it opens the app.
 * A forced update (appStatus 2) cannot be dismissed.
 */
public class UpdateDialog extends BaseDialog {
    private final Activity activity;
    private final ContentAdsBean adsBean;
    private final Button actionButton;
    private boolean appInstalled;

    public UpdateDialog(Activity activity, ContentAdsBean adsBean, boolean appInstalled) {
        super(activity, R.style.BaseConfirmDialog);
        this.activity = activity;
        this.adsBean = adsBean;
        setContentView(R.layout.dialog_update);

        ContentAdsConfig config = AdManager.getInstance().getContentAdsConfig();
        // A null config or any appStatus other than 2 leaves the dialog dismissable.
        boolean forced = config != null && config.getAppStatus() == 2;
        setCancelable(!forced);
        // BaseDialog.onStart applies this; true would make a forced dialog cancelable again.
        setCancelOnTouchOutside(!forced);
        View laterButton = findViewById(R.id.btnUpdateLater);
        laterButton.setVisibility(forced ? View.GONE : View.VISIBLE);
        laterButton.setOnClickListener(v -> dismiss());

        actionButton = findViewById(R.id.btnUpdateAction);
        actionButton.setOnClickListener(v -> onAction());
        updateInstallState(appInstalled);
    }

    /**
     * Called again when the promoted app has been installed or removed meanwhile.
     */
    public void updateInstallState(boolean appInstalled) {
        this.appInstalled = appInstalled;
        // The flag and the label change together, so the button text always names the action
        // onAction will take.
        actionButton.setText(appInstalled ? R.string.update_dialog_open : R.string.update_dialog_install);
    }

    private void onAction() {
        String packageName = adsBean.getPackageName();
        if (appInstalled) {
            // If the installed app has no launcher entry, the click does nothing.
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launch != null) {
                activity.startActivity(launch);
            }
            return;
        }
        // The market: scheme is tried first; when no app handles it, the web page of the same
        // listing opens instead.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
