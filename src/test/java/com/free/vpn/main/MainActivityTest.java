/*
 * Tests home and its connect button, with MainActivity built by Start's home(). The tests cover
 * the status text, the mode views, and the flag before and after servers load. They cover the
 * promotion banner, a home destroyed early keeping no service binding, and the top buttons opening
 * the screens they name. They follow the VPN permission request and what happens when servers
 * never arrive, then the hand-off of the chosen server to AllConnectService. Proxy apps chosen in
 * the menu must become the OpenVPN profile's allowed apps. A connected session is taken through
 * the disconnect dialog, the stop request, the ad and the disconnect report.
 */
package com.free.vpn.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.free.allconnect.ConnectManager;
import com.free.allconnect.location.IpInfoActivity;
import com.free.allconnect.service.AllConnectService;
import com.free.base.appmanager.AppsManagerActivity;
import com.free.vpn.Host;
import com.free.vpn.dialog.DisconnectDialog;
import com.free.vpn.iap.IapActivity;
import com.free.vpn.secure.proxy.R;
import com.google.android.gms.ads.AdActivity;

import org.junit.Before;
import org.junit.Test;

import ext.vpn.openvpn.ProfileHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

/** Home (MainActivity and its ConnectFragment), reached from the launcher, and the connect button. */
public class MainActivityTest extends Start {
    private ActivityController<MainActivity> homeController;
    private MainActivity home;

    @Before
    public void startAtHome() throws Exception {
        // The controller is kept so follow() can pick up the activities home starts.
        homeController = home();
        home = homeController.get();
    }

    private void assertStatus(int state) {
        // The status is a format string wrapping the state text, so the expected text is built the
        // same way.
        assertEquals(home.getString(R.string.connect_status_text, home.getString(state)),
                ((TextView) home.findViewById(R.id.tvConnectStatus)).getText().toString());
    }

    private Intent nextService() {
        // Peeking leaves the intent queued, so later peeks see the same service start.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    }

    private String opened(int button) {
        home.findViewById(button).performClick();
        Intent next = last();
        // Activities started by class give their class name; the share chooser has no component,
        // so its action is returned.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void homeShowsStateServerModeBannerAndNativeAd() {
        assertStatus(R.string.vpn_state_default);
        String texts = Host.texts(home);
        // The collected text must contain the IKEv2 and OpenVPN UDP modes and the test ad.
        assertTrue(texts, texts.contains("IKEv2") && texts.contains("OpenVPN UDP") && texts.contains("Test Ad"));
        // A mode picked on the row shows on the label; one picked in the label's dialog, on the row.
        RecyclerView modeRow = home.findViewById(R.id.connectModeView).findViewById(R.id.recycler_view);
        // Row index 1 is IKEv2; tapping it must update the label at once.
        modeRow.getChildAt(1).performClick();
        assertEquals("IKEv2", ((TextView) home.findViewById(R.id.tvModeName)).getText().toString());
        home.findViewById(R.id.setModeView).performClick();
        Host.idle(1);
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        Host.idle(1);
        assertTrue(modeRow.getChildAt(0).findViewById(R.id.tvTitle).isSelected());
        // No server before the load the signature gate holds back: the layout's placeholder flag.
        ImageView flag = home.findViewById(R.id.ivCurrentCountryFlag);
        assertEquals(R.drawable.vpnmain_flag_placeholder, shadowOf(flag.getDrawable()).getCreatedFromResId());
        serversLoaded();
        // Once servers load, the current server's flag replaces the placeholder.
        assertEquals(R.drawable.default_flag, shadowOf(flag.getDrawable()).getCreatedFromResId());

        View banner = home.findViewById(R.id.iapPromotionView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // The banner opens the paywall tagged with where it was entered from.
        assertEquals("billing_iap_page_enter_from_promotion", last().getStringExtra("key_from"));
    }

    @Test
    public void homeLeftBeforeItsServicesConnectKeepsNoBinding() {
        // A copy, so the comparison is with the bindings held before this activity existed.
        List<ServiceConnection> before = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections());
        // Created, started, stopped and destroyed with no idle between, so no service has time to
        // connect.
        Robolectric.buildActivity(MainActivity.class).create().start().stop().destroy();
        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections());
    }

    @Test
    public void locationPremiumShareAndMenuOpenWhatTheyName() {
        assertEquals(IpInfoActivity.class.getName(), opened(R.id.btnLocation));
        assertEquals(IapActivity.class.getName(), opened(R.id.btnPremium));
        assertEquals(Intent.ACTION_CHOOSER, opened(R.id.btnShare));
        assertEquals(MenuActivity.class.getName(), opened(R.id.btnMenu));
    }

    @Test
    public void connectAsksVpnPermissionThenWaitsForServersTheGateHoldsBack() {
        View button = home.findViewById(R.id.connect_btn);
        button.performClick();
        ShadowActivity.IntentForResult ask = shadowOf(home).getNextStartedActivityForResult();
        // The request code of the permission prompt that home starts.
        assertEquals(2000, ask.requestCode);
        // A refused permission leaves the status at default.
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        Host.idle(1);
        assertStatus(R.string.vpn_state_default);

        button.performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Clears the start record so the later check sees only starts made after the grant.
        started();
        Host.idle(12);
        // Past LoadDataService's load timeout: no servers came, nothing started.
        assertStatus(R.string.vpn_state_loading);
        assertTrue(started().isEmpty());
        assertFalse(ConnectManager.getInstance().isConnectingVpn());
    }

    @Test
    public void connectHandsTheServerToAllConnectServiceWhichTheGateStops() {
        serversLoaded();
        // A null prepare result means permission is already held, so no prompt is started.
        ShadowVpnService.setPrepareResult(null);
        home.findViewById(R.id.connect_btn).performClick();
        // Runs only the click's immediate work; the delayed start stays queued.
        ShadowLooper.idleMainLooper();
        // The connect ad shows first and the start waits 2 s.
        assertEquals(AdActivity.class.getName(), last().getComponent().getClassName());
        assertStatus(R.string.vpn_state_connecting);
        // Advances past that delay so the queued service start runs.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent start = nextService();
        assertEquals(AllConnectService.class.getName(), start.getComponent().getClassName());
        // The action carries the mode, AUTO by default.
        assertEquals("AUTO", start.getAction());
        // The current server's host reaches the service as the "bundle_host" extra.
        assertEquals(ConnectManager.getInstance().getCurrentServer().getHost(), start.getStringExtra("bundle_host"));
        Host.runStartedServices();
        // Behind the gate no engine starts and no attempt is marked; the screen stays connecting.
        assertNull(nextService());
        assertFalse(ConnectManager.getInstance().isConnectingVpn());
        Host.idle(5);
        // Five more rounds do not leave the connecting state, since nothing reports progress.
        assertStatus(R.string.vpn_state_connecting);
    }

    @Test
    public void proxyAppsChosenInTheMenuBypassTheOpenVpnTunnel() throws Exception {
        // A launchable app is added to the package manager so the proxy list has a row to pick.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, launcher);
        home.findViewById(R.id.btnMenu).performClick();
        ActivityController<MenuActivity> menu = follow(homeController);
        menu.get().findViewById(R.id.btnProxy).performClick();
        RecyclerView apps = Start.<AppsManagerActivity>follow(menu).get().findViewById(R.id.appsRecyclerView);
        // Tapping the only row selects that app for the proxy list.
        apps.getChildAt(0).performClick();

        serversLoaded();
        ShadowVpnService.setPrepareResult(null);
        home.findViewById(R.id.connect_btn).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Builds the profile from the extras the service start carries, giving the allowed-app
        // list the tunnel would use.
        VpnProfile profile = ProfileHelper.getInstance().createProfile(nextService().getExtras(), 0);
        // The app's own package is allowed along with the chosen app.
        assertTrue(profile.mAllowedAppsVpn.containsAll(List.of("org.example.browser", home.getPackageName())));
    }

    @Test
    public void connectedThenDisconnectWithTheDialogAndTheReports() throws Exception {
        serversLoaded();
        // The engine reports a session (no engine starts behind the gate, so the test reports it).
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        ShadowLooper.idleMainLooper();
        assertStatus(R.string.vpn_state_connected);
        // The connected state makes home start the report with "action_start".
        assertEquals("action_start", last().getAction());
        Host.idle(1);

        // Pressing connect while connected asks to disconnect instead of connecting.
        home.findViewById(R.id.connect_btn).performClick();
        Host.idle(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DisconnectDialog);
        dialog.findViewById(R.id.action_ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog showed an ad, so the stop waits 2 s.
        assertStatus(R.string.vpn_state_disconnecting);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The stop reaches the service as an intent action.
        assertEquals("com.free.allconnect.ACTION_STOP", nextService().getAction());
        Host.idle(1);

        // The disconnect report comes once the connect ad closes.
        ActivityController<Activity> ad = follow(homeController);
        assertEquals(AdActivity.class, ad.get().getClass());
        closeAd(ad);
        Intent report = last();
        assertEquals(ConnReportActivity.class.getName(), report.getComponent().getClassName());
        // The report's action marks the end of a session.
        assertEquals("action_stop", report.getAction());
        // Once the engine reports not connected, the status returns to default.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        ShadowLooper.idleMainLooper();
        assertStatus(R.string.vpn_state_default);
    }
}
