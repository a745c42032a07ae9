/*
 * Starts VPN connections of one requested kind: IKEv2 through strongSwan's CharonVpnService, or
 * OpenVPN in three variants. For the AUTO action it tries the region's mode list in order until
 * one connects. onStartCommand reads the action and extras, but a connection is only started when
 * the app's channel matches an entry of AdManager's comma-separated enabledChannels. In onCreate
 * the service binds to AllStateService and registers as its listener, so stateChanged receives
 * each real state change and decides whether to start the next auto mode, retry IKEv2 once after
 * an auth error, or post a ConnectionFailedEvent. The connectingVpn and autoConnecting flags in
 * ConnectManager are shared with AllStateService and the static stop helpers.
 */
package com.free.allconnect.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.free.ads.AdManager;
import com.free.ads.utils.ChannelUtils;
import com.free.allconnect.ConnectManager;
import com.free.allconnect.event.ConnectionFailedEvent;
import com.free.base.helper.util.Utils;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import com.orhanobut.logger.Logger;
import ext.vpn.ike.Obfuscator;
import ext.vpn.openvpn.ProfileHelper;

import java.util.ArrayList;
import java.util.List;

import org.strongswan.android.logic.CharonVpnService;

public class AllConnectService extends Service implements AllStateService.StateListener {

    /**
     * Counts AUTH_ERROR reports and CONNECTING reports after an auth error within the current
     * IKEv2 attempt. It is reset to 0 whenever IKEv2 is started fresh, and stateChanged holds back
     * the failure while it is at most 1.
     */
    private int ikeRetryCount;
    /**
     * Set by the first AUTH_ERROR, so the IKEv2 start is repeated once; a second AUTH_ERROR forces
     * DISABLED instead of another retry.
     */
    private boolean hasAuthError;
    /**
     * Null until the bind from onCreate completes; stateChanged returns early and startIke skips
     * the LOADING step while it is null.
     */
    private AllStateService stateService;
    /**
     * Extras of the last start command, reused by connectByMode and by the IKEv2 retry so that
     * every later attempt targets the same server.
     */
    private Bundle extras;
    /**
     * Copy of the region's mode order for AUTO; entries are the strings connectByMode understands
     * (IKEv2, OPEN, UDP, TCP), and autoConnectIndex points at the one being tried.
     */
    private List<String> autoModeList = new ArrayList<>();
    private int autoConnectIndex;
    /**
     * Created when the service is constructed, so the delayed disconnect runs on that thread's
     * looper.
     */
    private Handler handler = new Handler();

    /**
     * The cast to LocalBinder only succeeds for a bind within the same process; the listener
     * registered here is what makes stateChanged run.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.d("AllConnectService onServiceConnected");
            stateService = ((AllStateService.LocalBinder) iBinder).getService();
            stateService.addListener(AllConnectService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.d("AllConnectService onServiceDisconnected");
            stateService = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.d("AllConnectService onCreate");
        // BIND_AUTO_CREATE creates AllStateService if needed; state changes are missed until
        // onServiceConnected has run.
        bindService(new Intent(this, AllStateService.class), serviceConnection,
                Service.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
        Logger.d("AllConnectService onDestroy");
        if (stateService != null) {
            stateService.removeListener(this);
            stateService = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system delivers a null intent; nothing is reconnected then and
        // this call returns not-sticky.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (TextUtils.equals("com.free.allconnect.ACTION_STOP", action)) {
            disconnectAll();
            return START_NOT_STICKY;
        }
        if (TextUtils.equals("com.free.allconnect.ACTION_STOP_DELAY", action)) {
            disconnectDelayed();
            return START_NOT_STICKY;
        }
        // The auto index restarts at 0 for every start command, whatever its action.
        extras = intent.getExtras();
        autoConnectIndex = 0;
        if (TextUtils.equals("AUTO", action)) {
            startAutoService();
        } else if (TextUtils.equals("IKEv2", action)) {
            ikeRetryCount = 0;
            hasAuthError = false;
            startIke(extras);
        } else if (TextUtils.equals("TCP", action)) {
            // The priority picks the OpenVPN profile variant in ProfileHelper: 0 for OPEN, 1 for
            // UDP, 2 for TCP, the same mapping connectByMode uses.
            startOpen(extras, 2);
        } else if (TextUtils.equals("UDP", action)) {
            startOpen(extras, 1);
        } else if (TextUtils.equals("OPEN", action)) {
            startOpen(extras, 0);
        } else {
            // Unrecognised actions start nothing and return whatever the base Service returns.
            return super.onStartCommand(intent, flags, startId);
        }
        return START_STICKY;
    }

    public static void startWithAction(Bundle extras, String action) {
        // The intent is built on the context from Utils.getApp, so callers need no Context of
        // their own.
        Intent intent = new Intent(Utils.getApp(), AllConnectService.class);
        intent.setAction(action);
        intent.putExtras(extras);
        Utils.getApp().startService(intent);
    }

    /**
     * Launches OpenVPN once for every entry of enabledChannels that exactly equals the app's
     * channel; with no matching entry nothing happens and no flag is touched.
     */
    private void startOpen(Bundle extras, int priority) {
        //对渠道进行判断 有开关
        String channel = ChannelUtils.getChannel(Utils.getApp());
        String enabledChannel = AdManager.getInstance().enabledChannels;
        // split keeps surrounding spaces, so an entry such as " a" never equals the channel "a".
        String[] enabledChannels = enabledChannel.split(",");
        for (String aChannel : enabledChannels) {
            if (aChannel.equals(channel)) {
                // The connectingVpn flag marks a connect attempt as in progress. stateChanged only treats
                // DISABLED as a failed attempt while this flag is set.
                ConnectManager.getInstance().setConnectingVpn(true);
                Logger.d("start open connectType = " + priority);
                VpnProfile profile = ProfileHelper.getInstance()
                        .createProfile(extras, priority);
                // A null profile skips the launch and sends no state change, so the connectingVpn flag
                // stays set.
                if (profile != null) {
                    VPNLaunchHelper.startOpenVpn(profile, Utils.getApp());
                }
            }
        }
    }

    private void startIke(Bundle extras) {
        //对渠道进行判断 有开关
        String channel = ChannelUtils.getChannel(Utils.getApp());
        String enabledChannel = AdManager.getInstance().enabledChannels;
        String[] enabledChannels = enabledChannel.split(",");
        for (String aChannel : enabledChannels) {
            if (aChannel.equals(channel)) {
                Logger.d("start ike");
                ConnectManager.getInstance().setConnectingVpn(true);
                if (stateService != null) {
                    stateService.setConnectState(AllStateService.ConnectState.LOADING);
                }
                Bundle bundle = new Bundle();
                bundle.putString("gateway", extras.getString("bundle_host"));
                bundle.putString("username", "myvpn");
                bundle.putString("obfs", Obfuscator.obfuscate(extras.getString("bundle_pwd")
                        + extras.getString("bundle_seeds")));
                bundle.putString("name", "VPN" + " - " +
                        extras.getString("bundle_country_name"));
                Intent intent = new Intent(this, CharonVpnService.class);
                intent.putExtras(bundle);
                startService(intent);
            }
        }
    }

    /**
     * Copies the region's mode list and connects its first mode; each later mode is started from
     * stateChanged when the previous attempt reports DISABLED.
     */
    private void startAutoService() {
        //对渠道进行判断 有开关
        String channel = ChannelUtils.getChannel(Utils.getApp());
        String enabledChannel = AdManager.getInstance().enabledChannels;
        String[] enabledChannels = enabledChannel.split(",");
        for (String aChannel : enabledChannels) {
            if (aChannel.equals(channel)) {
                Logger.d("startAutoService");
                // The autoConnecting flag marks AUTO mode. stateChanged only moves on to the next mode
                // while it is set.
                ConnectManager.getInstance().setAutoConnecting(true);
                List<String> list = ConnectManager.getInstance().getRegionAutoModeList();
                autoModeList.clear();
                autoModeList.addAll(list);
                Logger.d("autoModeList = " + autoModeList);
                autoConnectIndex = 0;
                // The region list must hold at least one mode here, since get(0) is called without
                // a size check.
                connectByMode(autoModeList.get(0));
            }
        }
    }

    @Override
    public void stateChanged() {
        if (stateService == null) {
            return;
        }
        AllStateService.ConnectState status = stateService.getConnectState();
        Logger.d("AllConnectService-connectionStatus = " + status +
                " isConnectingVpn = " + ConnectManager.getInstance().isConnectingVpn());
        if (status == AllStateService.ConnectState.CONNECTED) {
            String channel = ChannelUtils.getChannel(Utils.getApp());
            String enabledChannel = AdManager.getInstance().enabledChannels;
            // Here the channel only has to occur anywhere inside the enabledChannels text.
            // Otherwise the new connection is torn down at once, and on success both flags are
            // cleared so later DISABLED reports are not treated as failed attempts.
            if (!enabledChannel.contains(channel)) {
                disconnectAll();
            } else {
                ConnectManager.getInstance().setAutoConnecting(false);
                ConnectManager.getInstance().setConnectingVpn(false);
            }
        } else if (status == AllStateService.ConnectState.AUTH_ERROR) {
            // Example: the first AUTH_ERROR raises the count from 0 to 1 and restarts IKEv2. A
            // second AUTH_ERROR forces DISABLED, whose change comes back into this method through
            // the DISABLED branch.
            ikeRetryCount++;
            Logger.d("connectState = " + AllStateService.ConnectState.AUTH_ERROR +
                    " ikeRetryCount = " + ikeRetryCount);
            if (!hasAuthError) {
                hasAuthError = true;
                startIke(extras);
            } else {
                if (stateService != null) {
                    stateService.setConnectState(AllStateService.ConnectState.DISABLED);
                }
            }
        } else if (status == AllStateService.ConnectState.CONNECTING && hasAuthError) {
            // The IKE retry is under way, so a DISABLED from here on is its failure.
            ikeRetryCount++;
        } else if (status == AllStateService.ConnectState.DISABLED
                && ConnectManager.getInstance().isConnectingVpn()) {
            // Each DISABLED during an attempt counts as one finished mode, so the index advances
            // even when the attempt was not started by AUTO.
            autoConnectIndex++;
            Logger.d("ikeRetryCount = " + ikeRetryCount + " hasAuthError = " + hasAuthError);
            if (ConnectManager.getInstance().isAutoConnecting() &&
                    autoConnectIndex < autoModeList.size()) {
                connectByMode(autoModeList.get(autoConnectIndex));
                return;
            }
            // An IKE retry after the first auth error has not reported CONNECTING yet, so the
            // failure is held back instead of reported.
            if (TextUtils.equals(ConnectManager.getInstance().getConnectMode(),
                    "IKEv2") && hasAuthError && ikeRetryCount <= 1) {
                Logger.d("ike retry connection ikeRetryCount = " + ikeRetryCount);
            } else {
                ConnectManager.getInstance().setAutoConnecting(false);
                ConnectManager.getInstance().setConnectingVpn(false);
                Logger.d("AllConnectService-ConnectionFailedEvent autoConnectIndex = " + autoConnectIndex);
                org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionFailedEvent());
            }
        }
    }

    /**
     * Maps a mode string onto the same start calls used by onStartCommand, and an unrecognised
     * string starts nothing. The IKEv2 branch resets the retry state so each auto IKEv2 attempt
     * gets its own single retry.
     */
    private void connectByMode(String connectMode) {
        Logger.d("connectMode = " + connectMode);
        if (TextUtils.equals(connectMode, "IKEv2")) {
            ikeRetryCount = 0;
            hasAuthError = false;
            startIke(extras);
        } else if (TextUtils.equals(connectMode, "OPEN")) {
            startOpen(extras, 0);
        } else if (TextUtils.equals(connectMode, "UDP")) {
            startOpen(extras, 1);
        } else if (TextUtils.equals(connectMode, "TCP")) {
            startOpen(extras, 2);
        }
    }

    /**
     * Both flags are cleared before the stop intent is sent, so the DISABLED caused by the
     * disconnect is neither treated as a failed attempt nor used to start the next auto mode.
     */
    public static void stopVpn(Context context) {
        ConnectManager.getInstance().setConnectingVpn(false);
        ConnectManager.getInstance().setAutoConnecting(false);
        sendStopAction(context);
    }

    /**
     * Same flag clearing as stopVpn, but the service publishes DISCONNECTING and disconnects after
     * a delay.
     */
    public static void stopVpnDelayed(Context context) {
        ConnectManager.getInstance().setConnectingVpn(false);
        ConnectManager.getInstance().setAutoConnecting(false);
        sendStopDelayAction(context);
    }

    public static void sendStopAction(Context context) {
        Intent intent = new Intent(context, AllConnectService.class);
        intent.setAction("com.free.allconnect.ACTION_STOP");
        context.startService(intent);
    }

    public static void sendStopDelayAction(Context context) {
        Intent intent = new Intent(context, AllConnectService.class);
        intent.setAction("com.free.allconnect.ACTION_STOP_DELAY");
        context.startService(intent);
    }

    /**
     * Sends the disconnect action to both engines, whichever one is running.
     */
    private void disconnectAll() {
        disconnectCharon();
        disconnectOpenVpn();
    }

    /**
     * DISCONNECTING is published right away for listeners and the notification, and both engines
     * are told to disconnect 500 ms later through the handler.
     */
    private void disconnectDelayed() {
        // 强行先置于DISCONNECTING状态
        if (stateService != null) {
            stateService.setConnectState(AllStateService.ConnectState.DISCONNECTING);
        }
        try {
            handler.postDelayed(() -> {
                disconnectCharon();
                disconnectOpenVpn();
            }, 500);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disconnectCharon() {
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
        startService(intent);
    }

    private void disconnectOpenVpn() {
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
        startService(intent);
    }
}
