/*
 * Checks that MainActivity shows an UpdateDialog built from the ad manager's content config. A
 * forced status hides the later button, makes the dialog non-cancelable, and lets the action open
 * the store page for the listed package. An optional status, with that package installed, lets the
 * dialog close on the next resume. The config must be set before the activity is built, because
 * the dialog is already showing once setup returns.
 */
package com.free.allconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;

import com.free.ads.AdManager;
import com.free.ads.bean.ContentAdsBean;
import com.free.ads.bean.ContentAdsConfig;
import com.free.allconnect.dialog.UpdateDialog;
import com.free.vpn.Host;
import com.free.vpn.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    @Test
    public void homeShowsUpdateFromContentConfig() throws Exception {
        Host.freshProcess();
        ContentAdsBean app = new ContentAdsBean();
        app.setPackageName("com.example.newvpn");
        ContentAdsConfig config = new ContentAdsConfig();
        config.setAppStatus(2);   // forced
        // The single package in this list is the one the dialog's action opens in the store.
        config.setAdsList(Collections.singletonList(app));
        AdManager.getInstance().setContentAdsConfig(config);

        // setup runs create, start and resume, and the dialog is expected to be up by the end of
        // it.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialog && dialog.isShowing());
        // A forced update leaves no way out: the later button is gone and the dialog cannot be
        // cancelled.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnUpdateLater).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        Button action = dialog.findViewById(R.id.btnUpdateAction);
        // The package is not installed yet, so the action is labelled as an install.
        assertEquals(home.get().getString(R.string.update_dialog_install), action.getText().toString());
        action.performClick();
        Intent store = shadowOf(home.get()).getNextStartedActivity();
        // The action opens the market scheme details page for the configured package.
        assertEquals("market://details?id=com.example.newvpn", store.getDataString());

        // Optional update: once the app is installed, the next resume takes the dialog away.
        config.setAppStatus(1);
        // The config is set again after changing its status, so the manager gets the new status
        // either way.
        AdManager.getInstance().setContentAdsConfig(config);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.newvpn";
        // This registers the package with Robolectric's package manager, so the app now finds it
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // The resume runs the check again against the optional status and the installed package.
        home.pause().resume();
        assertFalse(dialog.isShowing());
    }
}
