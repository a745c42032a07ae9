/*
 * Tests the disconnect confirmation dialog. disconnect() repeats what the connect screen does
 * before asking: it loads the VPN ads, shows the dialog, then attaches a listener. The test checks
 * the title, that the exit ad view is shown and filled, and that OK and Cancel each close their
 * dialog and reach the listener, in that order.
 */
package com.free.vpn.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.free.ads.AdManager;
import com.free.ads.fragment.ExitNativeNoLoadAdView;
import com.free.base.dialog.BaseDialog;
import com.free.vpn.app.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.blinkt.openvpn.R;

@RunWith(RobolectricTestRunner.class)
public class DisconnectDialogTest {
    /**
     * Collects listener calls across both dialogs, so their order can be checked at the end.
     */
    private final StringBuilder heard = new StringBuilder();

    /** ConnectFragment.disconnectVpn(true): the VPN ads load, the dialog shows, then its listener is set. */
    private DisconnectDialog disconnect(Activity activity) {
        AdManager.getInstance().loadAllVpnAds();
        // Runs the queued main-thread work so the ads are ready before the dialog builds its ad
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        DisconnectDialog dialog = DisconnectDialog.showDialog(activity, R.string.disconnect_dialog_title);
        dialog.setOnDialogListener(new BaseDialog.OnDialogListener() {
            @Override
            public void onConfirm() {
                heard.append("confirm;");
            }

            @Override
            public void onCancel() {
                heard.append("cancel;");
            }
        });
        // Lets the dialog finish its posted layout and ad work before a test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void confirmAndCancelReachTheFragmentsListenerAndTheExitAdShows() {
        // The app start gives AdManager its config; loadAllVpnAds relies on that.
        AppTest.freshInstall().onCreate();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        DisconnectDialog dialog = disconnect(activity);
        assertEquals("Disconnect the VPN?", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        ExitNativeNoLoadAdView ad = dialog.findViewById(com.free.vpn.secure.proxy.R.id.bigNativeAdView);
        assertTrue(ad.isShown());
        assertTrue(dialog.isAdLoaded());
        // A child in the native container shows an ad layout was actually added, not just the
        // empty frame.
        assertTrue(((ViewGroup) ad.findViewById(com.free.ads.R.id.ad_native_container)).getChildCount() > 0);

        dialog.findViewById(R.id.action_ok_btn).performClick();
        assertFalse(dialog.isShowing());
        // A new dialog is needed because the first one closed after OK; heard still holds
        // "confirm;" from it.
        dialog = disconnect(activity);
        dialog.findViewById(R.id.action_cancel_btn).performClick();
        assertFalse(dialog.isShowing());
        // One entry per button, confirm first, shows each click reached the listener exactly once.
        assertEquals("confirm;cancel;", heard.toString());
    }
}
