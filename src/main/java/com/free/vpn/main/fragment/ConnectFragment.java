/*
 * Runs the main connect screen: taps on the connect button, server region and mode view are routed
 * by connectState, which the base class keeps. A connect goes prepareVpnService, then the VPN
 * consent result (request 2000) in onActivityResult, then loadServerAndConnect, which either waits
 * on a LoadDataService ping listener or calls connectToServer at once. connectToServer may show an
 * ad first, then startConnect hands a config Bundle to AllConnectService. A disconnect passes
 * through a confirmation dialog, a stop action and a delayed report, ad or rate prompt. EventBus
 * events repaint the button, status text and flag.
 */
package com.free.vpn.main.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.free.ads.AdManager;
import com.free.ads.listener.AdClickListener;
import com.free.allconnect.ConnectManager;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.ConnectionEvent;
import com.free.allconnect.event.ConnectionFailedEvent;
import com.free.allconnect.event.PingFinishedEvent;
import com.free.allconnect.logger.LoggerActivity;
import com.free.allconnect.service.AllConnectService;
import com.free.allconnect.service.AllStateService;
import com.free.allconnect.service.LoadDataService;
import com.free.allconnect.ui.BaseConnectFragment;
import com.free.base.AppManager;
import com.free.base.AppLifecycle;
import com.free.base.analytics.AdEventTracker;
import com.free.base.dialog.BaseDialog;
import com.free.base.dialog.ConfirmDialog;
import com.free.base.helper.util.NetworkUtils;
import com.free.base.helper.util.PrefStore;
import com.free.base.helper.util.ToastUtils;
import com.free.base.helper.util.Utils;
import com.free.vpn.Constants;
import com.free.vpn.dialog.DisconnectDialog;
import com.free.vpn.dialog.ModeDialog;
import com.free.vpn.iap.IapActivity;
import com.free.vpn.iap.IapPromotionView;
import com.free.vpn.iap.SubscriptionUtils;
import com.free.vpn.integrity.IntegrityChecker;
import com.free.vpn.main.ConnFailedActivity;
import com.free.vpn.main.ConnReportActivity;
import com.free.vpn.main.servers.ServerListTabActivity;
import com.free.vpn.view.ConnectButton;
import com.free.vpn.view.ConnectModeAutoView;
import com.free.vpn.view.SetModeView;

import de.blinkt.openvpn.R;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The host activity must implement ConnectFragmentActionListener, or onAttach throws.
 */
public class ConnectFragment extends BaseConnectFragment implements View.OnClickListener, View.OnLongClickListener, ConnectModeAutoView.OnModeChangeListener {
    /**
     * Runs the delayed steps: 300 ms before the disconnect report or a reconnect, and 2000 ms
     * while an ad is up.
     */
    private Handler handler = new Handler();
    private ConnectButton connectButton;
    private ImageView countryFlag;
    private TextView statusText;
    private ConnectFragmentActionListener actionListener;
    private DisconnectDialog disconnectDialog;
    private ConnectModeAutoView connectModeView;
    private IapPromotionView iapPromotionView;
    private ModeDialog selectModeDialog;
    private View connectBtnView;
    /**
     * True while an ad shown by connectToServer is open. updateConnectStatus skips its own start
     * report while this is set, and the ad's close callback clears it and opens the report
     * instead.
     */
    private boolean connectAdShowing;
    private SetModeView setModeView;
    /**
     * Null until the binding made in onCreate connects, and null again after the service
     * disconnects; loadServerAndConnect does nothing while it is null.
     */
    private LoadDataService loadService;
    private ServiceConnection loadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast throws if the service returns a binder that is not a
            // LoadDataService.LocalBinder.
            loadService = ((LoadDataService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            loadService = null;
        }
    };

    /**
     * Picks the server once VPN permission is granted. While a load or ping is running it
     * waits for the ping pass to finish. Otherwise it connects straight to the currently chosen
     * server.
     */
    private void loadServerAndConnect(){
        ServerBean freeBean = ConnectManager.getInstance().getCurrentServer();
        ServerBean vipBean = ConnectManager.getInstance().getVipCurrentServer();
        // If the binding has not connected yet, the request is dropped and the state is left
        // unchanged, with no reset to DISABLED.
        if(loadService == null) return;
        try {
            // The VIP server is used only when fixed-IP mode is on and the subscription is valid;
            // fixed-IP without a valid subscription takes the free branch.
            if(ConnectManager.getInstance().isFixIp() && SubscriptionUtils.isVipValid()) {
                if(ConnectManager.getInstance().isLoadingOrPinging()) {
                    // vip 加载
                    loadService.addListener(premiumPingListener);
                    // service is the state service from the base class; without it no LOADING
                    // state is shown and no refresh is started.
                    if(service == null) return;
                    service.setConnectState(AllStateService.ConnectState.LOADING);
                    // Start the load and ping pass the listener waits for (the cached config
                    // is used while it is fresh).
                    LoadDataService.startRefreshFromCache(Utils.getApp());
                } else {

                    connectToServer(vipBean);
                }

            } else  {
                //free
                if(ConnectManager.getInstance().isLoadingOrPinging()) {
                    // free 加载
                    loadService.addListener(freePingListener);
                    if(service == null) return;
                    service.setConnectState(AllStateService.ConnectState.LOADING);
                    // Start the load and ping pass the listener waits for (the cached config
                    // is used while it is fresh).
                    LoadDataService.startRefreshFromCache(Utils.getApp());
                } else {
                    connectToServer(freeBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(R.string.vpn_loading_error);
        }

    }

    /**
     * Only onPingFinished acts; the other three callbacks are empty. The server is read when the
     * callback fires, not when the listener is added.
     */
    private LoadDataService.DataLoadListener premiumPingListener = new LoadDataService.DataLoadListener() {
        @Override
        public void onPingFinished() {
            Logger.d("onPingFinished");
            connectToServer(ConnectManager.getInstance().getVipCurrentServer());
        }

        @Override
        public void onConfigLoaded() {

        }

        @Override
        public void onLoadStart() {

        }

        @Override
        public void onPingStart() {

        }
    };

    /**
     * Same as premiumPingListener, but it connects to the free current server.
     */
    private LoadDataService.DataLoadListener freePingListener = new LoadDataService.DataLoadListener() {
        @Override
        public void onPingFinished() {
            Logger.d("onPingFinished");
            connectToServer(ConnectManager.getInstance().getCurrentServer());
        }

        @Override
        public void onConfigLoaded() {

        }

        @Override
        public void onLoadStart() {

        }

        @Override
        public void onPingStart() {

        }
    };

    /**
     * While connected, a tap opens the disconnect flow with ads instead of the mode dialog. During
     * CONNECTING or DISCONNECTING it only shows a tip. In LOADING the tip is shown and the dialog
     * still opens, because that branch has no return.
     */
    private void onSetModeClicked() {
        if(isConnected()) {
            disconnectVpn(true);
            return;
        }
        if(connectState == AllStateService.ConnectState.CONNECTING || connectState == AllStateService.ConnectState.DISCONNECTING) {
            ToastUtils.showShort(R.string.refresh_server_tip);
            return;
        }
        if(connectState == AllStateService.ConnectState.LOADING){
            ToastUtils.showShort(R.string.server_waiting_for_refreshing);
        }
        showSelectModeDialog();
    }

    /**
     * Does nothing when showAd is false. Otherwise, after 300 ms, it either asks the host to rate
     * or tries the vpn_conn ad, then vpn_msg. The stop report is opened here, with its ad flag,
     * only when neither ad showed; each ad's close callback opens it otherwise.
     */
    private void showDisconnectReport(boolean showAd) {
        if (showAd) {
            handler.postDelayed(() -> {
                // The delayed task can run after the fragment has been detached; it returns in
                // that case.
                if (!isAdded() || getContext() == null) {
                    return;
                }
                boolean checkNeedRate = AppManager.getInstance().checkNeedRate();
                long connectTime = ConnectManager.getInstance().getElapsedSeconds();
                Logger.d("checkNeedRate = " + checkNeedRate + " connectSeconds = " + connectTime);

                // 10 * 60 = 600 seconds, and the check is strict: a session of 601 s qualifies,
                // one of exactly 600 s does not.
                if (checkNeedRate && connectTime > 10 * 60) { // 10Minutes
                    if (actionListener != null) {
                        actionListener.onRateNeeded();
                    }
                } else {
                    boolean shown = AdManager.getInstance().showAdWithCallback("vpn_conn", new ConnAdListener(this));
                    if(!shown) {
                        if (!AdManager.getInstance().showAdWithCallback("vpn_msg", new MsgAdListener(this))) {
                            openConnReport("action_stop", true);
                        }
                    }
                }

                // Logged whichever branch ran, including the rate prompt.
                AdEventTracker.logEvent("ShowDisconnectReport");
            }, 300);

        }
    }

    /**
     * The list is started from the activity, so its result reaches onActivityResult as request
     * 2017 only if the activity forwards it. showCloseAd is true when no ad was shown before
     * opening the list.
     */
    private void openServerList(boolean showCloseAd) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ServerListTabActivity.class);
        intent.putExtra("key_extra_show_close_ad", showCloseAd);
        activity.startActivityForResult(intent, 2017);
    }

    /**
     * ConnAdListener and MsgAdListener also call this; it does nothing when the fragment has no
     * context.
     */
    final void openConnReport(String type, boolean showAd) {
        Context context = getContext();
        if (context != null) {
            ConnReportActivity.start(context, type, showAd);
        }
    }

    /**
     * Any previous dialog is dismissed first, so only one is open. A chosen mode updates
     * setModeView and reloads the modes in connectModeView.
     */
    private void showSelectModeDialog(){
        if(selectModeDialog != null && selectModeDialog.isShowing()){
            selectModeDialog.dismiss();
        }
        selectModeDialog = ModeDialog.show(getActivity());
        selectModeDialog.setListener(new ModeDialog.Listener() {
            @Override
            public void onModeSelected(String mode) {
                setModeView.setSelectMode(mode);
                connectModeView.refreshModes();
            }

            @Override
            public void onDismiss() {

            }
        });
    }


    /**
     * Shown only while the fragment is attached, because getActivity would otherwise return null.
     */
    private void showNotSupportedDialog(int msgResId) {
        if (isAdded()) {
            ConfirmDialog.show(getActivity(), R.string.vpn_not_supported_title,
                    msgResId, false);
        }
    }

    private void onServerRegionClicked() {
        // When Constants.ENABLED is false, no ad is tried. If a vpn_msg ad shows, the list opens
        // from its close callback with showCloseAd false. If no ad shows, the list opens at once
        // with showCloseAd true.
        boolean adShown = Constants.ENABLED ? AdManager.getInstance().showAdWithCallback("vpn_msg", new AdClickListener() {
            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {
                openServerList(false);
            }
        }) : false;
        if (!adShown) {
            openServerList(true);
        }
    }

    /**
     * Copies the server's host, seeds, password and country, plus the manager's port lists, into a
     * Bundle and starts AllConnectService with the current connect mode. A null server resets the
     * state to DISABLED and opens the failure screen.
     */
    private void startConnect(ServerBean server) {
        if (server != null) {
            Bundle config = new Bundle();
            config.putString("bundle_host", server.getHost());
            config.putString("bundle_seeds", server.getSeeds());
            config.putString("bundle_pwd", server.getPassword());

            config.putString("bundle_country_code", server.getCountry());
            config.putString("bundle_country_name", server.getCountryName());
            // The port collections are copied into new ArrayLists because
            // Bundle.putIntegerArrayList accepts only ArrayList.
            config.putIntegerArrayList("bundle_tcp_ports", new ArrayList<Integer>(ConnectManager.getInstance().getTcpPorts()));
            config.putIntegerArrayList("bundle_udp_ports", new ArrayList<Integer>(ConnectManager.getInstance().getUdpPorts()));
            String connectMode = ConnectManager.getInstance().getConnectMode();
            Logger.d("currentConnectMode = " + connectMode);
            AllConnectService.startWithAction(config, connectMode);
            AdEventTracker.logEvent("ClickConnectStart");
        } else {
            setServiceState(AllStateService.ConnectState.DISABLED);
            FragmentActivity activity = getActivity();
            if (isAdded() && activity != null) {
                ConnFailedActivity.launch(activity);
            }
        }
    }

    /**
     * reset is true only from onServiceReady. It paints the current state with no side effects:
     * DISABLED shows the default button and CONNECTED opens no report. With reset false, DISABLED
     * shows the disabled button unless a connect is still in progress.
     */
    private void updateConnectStatus(boolean reset) {
        if (connectState == null) {
            return;
        }
        Logger.d("connectionStatus = " + connectState + " isConnectingVPN = " + ConnectManager.getInstance().isConnectingVpn() +
                " init = " + reset);

        switch (connectState) {
            case DISABLED:
                if (reset) {
                    connectButton.setDefault();
                } else if (!ConnectManager.getInstance().isConnectingVpn()) {
                    connectButton.setDisable();
                }
                statusText.setText(getString(com.free.vpn.secure.proxy.R.string.connect_status_text, getString(R.string.vpn_state_default)));
                statusText.setTextColor(ContextCompat.getColor(Utils.getApp(), com.free.vpn.secure.proxy.R.color.connect_status_default));
                break;

            case CONNECTING:
                connectButton.setConnecting();
                statusText.setText(getString(com.free.vpn.secure.proxy.R.string.connect_status_text, getString(R.string.vpn_state_connecting)));
                statusText.setTextColor(ContextCompat.getColor(Utils.getApp(), com.free.vpn.secure.proxy.R.color.connect_status_waiting));
                break;

            case CONNECTED:
                connectButton.setConnected();
                statusText.setText(getString(com.free.vpn.secure.proxy.R.string.connect_status_text, getString(R.string.vpn_state_connected)));
                statusText.setTextColor(ContextCompat.getColor(Utils.getApp(), com.free.vpn.secure.proxy.R.color.connect_status_connected));
                // The start report opens only on a live change to CONNECTED while the app is in
                // the foreground. While a connect ad is open, that ad's close callback opens the
                // report instead.
                if (!reset && AppLifecycle.isAppForeground() && getContext() != null) {
                    if (!connectAdShowing) {
                        openConnReport("action_start", true);
                    }
                    AdEventTracker.logEvent("VpnConnectSuccess");
                }

                break;

            case DISCONNECTING:
                // While connecting, the disconnecting visuals are skipped entirely.
                if (!ConnectManager.getInstance().isConnectingVpn()) {
                    connectButton.setDisconnecting();
                    statusText.setText(getString(com.free.vpn.secure.proxy.R.string.connect_status_text, getString(R.string.vpn_state_disconnecting)));
                    statusText.setTextColor(ContextCompat.getColor(Utils.getApp(), com.free.vpn.secure.proxy.R.color.connect_status_waiting));
                }
                break;

            case TESTING:
                connectButton.setTesting();
                statusText.setText(getString(com.free.vpn.secure.proxy.R.string.connect_status_text, getString(R.string.vpn_state_testing)));
                statusText.setTextColor(ContextCompat.getColor(Utils.getApp(), com.free.vpn.secure.proxy.R.color.connect_status_waiting));
                break;

            case SELECTING:
                connectButton.setSelecting();
                statusText.setText(getString(com.free.vpn.secure.proxy.R.string.connect_status_text, getString(R.string.vpn_state_selecting)));
                statusText.setTextColor(ContextCompat.getColor(Utils.getApp(), com.free.vpn.secure.proxy.R.color.connect_status_waiting));
                break;

            // Any other state, such as LOADING, gets the loading look.
            default:
                connectButton.setLoading();
                statusText.setText(getString(com.free.vpn.secure.proxy.R.string.connect_status_text, getString(R.string.vpn_state_loading)));
                statusText.setTextColor(ContextCompat.getColor(Utils.getApp(), com.free.vpn.secure.proxy.R.color.connect_status_default));
                break;
        }
    }

    /**
     * Shows the VIP server's flag whenever fixed-IP mode is on, without the subscription check
     * that loadServerAndConnect applies.
     */
    private void refreshCountryFlag() {
        try {
            ServerBean serverBean = ConnectManager.getInstance().getCurrentServer();
            if(ConnectManager.getInstance().isFixIp()){
                serverBean = ConnectManager.getInstance().getVipCurrentServer();
            }
            if (serverBean != null) {
                serverBean.inflateCountryFlag(countryFlag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the vpn_conn ad, then vpn_msg. If either shows, the state goes to CONNECTING and the
     * button is disabled for 2000 ms before startConnect runs. The ad's close callback clears
     * connectAdShowing and opens the start report if the connection is already up. With no ad,
     * startConnect runs at once.
     */
    public void connectToServer(ServerBean nextServer) {
        boolean adShown = AdManager.getInstance().showAdWithCallback("vpn_conn", new AdClickListener() {
            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {
                connectAdShowing = false;
                if (isConnected()) {
                    openConnReport("action_start", false);
                }
            }
        });
        if (!adShown) {
            adShown = AdManager.getInstance().showAdWithCallback("vpn_msg", new AdClickListener() {
                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdClosed() {
                    connectAdShowing = false;
                    if (isConnected()) {
                        openConnReport("action_start", false);
                    }
                }
            });
        }
        // This must be set before startConnect runs, because updateConnectStatus checks it when
        // CONNECTED arrives.
        connectAdShowing = adShown;
        if (adShown) {
            setServiceState(AllStateService.ConnectState.CONNECTING);
            connectBtnView.setEnabled(false);
            // After 2000 ms the button is re-enabled and the service is started in the same task.
            handler.postDelayed(() -> {
                connectBtnView.setEnabled(true);
                Logger.d("start delay vpn service...");
                startConnect(nextServer);
            }, 2000);
        } else {
            startConnect(nextServer);
        }
    }

    /**
     * Order: integrity report, then the network check, then VpnService.prepare. A null intent
     * means permission is already granted, so onActivityResult is called directly with 2000 and
     * RESULT_OK, which leads to loadServerAndConnect. Otherwise the consent screen is launched
     * from the activity, and its result arrives as request 2000.
     */
    public void prepareVpnService() {
        IntegrityChecker.reportIfInvalid();
        if (!NetworkUtils.isConnected()) {
            setServiceState(AllStateService.ConnectState.DISABLED);
            ToastUtils.showLong(R.string.no_available_network);
            AdEventTracker.logEvent("ClickConnectNoNetwork");
            return;
        }
        Intent intent;
        try {
            // prepare can throw; this is handled by resetting to DISABLED and showing the lockdown
            // message.
            intent = VpnService.prepare(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
            setServiceState(AllStateService.ConnectState.DISABLED);
            showNotSupportedDialog(R.string.vpn_not_supported_during_lockdown);
            return;
        }
        Logger.d("VpnService prepare = " + intent);
        if (intent != null) {
            try {
                // If the consent screen cannot be launched, the state resets to DISABLED and the
                // not-supported dialog is shown.
                getActivity().startActivityForResult(intent, 2000);
            } catch (Exception e) {
                e.printStackTrace();
                setServiceState(AllStateService.ConnectState.DISABLED);
                showNotSupportedDialog(R.string.vpn_not_supported);
            }
        } else {
            onActivityResult(2000, Activity.RESULT_OK, null);
        }
    }

    /**
     * Shows the confirmation dialog, replacing any open one; the stop is sent only on confirm.
     * When the dialog has an ad loaded, the state becomes DISCONNECTING and the stop waits 2000
     * ms; otherwise it is sent at once. Either way showDisconnectReport follows with the showAd
     * given here: false from onConnectedClick, true from the button and the mode view.
     */
    public void disconnectVpn(boolean showAd) {
        AdEventTracker.logEvent("ClickDisconnect");
        if (showAd) {
            // Preloads the ads that showDisconnectReport later tries to show.
            AdManager.getInstance().loadAllVpnAds();
        }
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        }
        disconnectDialog = DisconnectDialog.showDialog(getActivity(), R.string.disconnect_dialog_title);
        disconnectDialog.setOnDialogListener(new BaseDialog.OnDialogListener() {
            @Override
            public void onConfirm() {
                AdEventTracker.logEvent("ClickDisconnectDialogOK");
                boolean dialogShowingAds = disconnectDialog.isAdLoaded();
                Logger.d("dialogShowingAds = " + dialogShowingAds);
                if (dialogShowingAds) {
                    setServiceState(AllStateService.ConnectState.DISCONNECTING);
                    handler.postDelayed(() -> {
                        Logger.d("do stop vpn service...");
                        AllConnectService.sendStopAction(Utils.getApp());
                        showDisconnectReport(showAd);
                    }, 2000);
                } else {
                    AllConnectService.sendStopAction(Utils.getApp());
                    showDisconnectReport(showAd);
                }

            }

            @Override
            public void onCancel() {
            }
        });
        // Logged as soon as the dialog is shown, before the user chooses.
        AdEventTracker.logEvent("ClickDisconnectDialogShow");
    }

    /**
     * Does nothing until onCreateView has found the promotion view.
     */
    public void refreshIapPromotion() {
        if (iapPromotionView != null) {
            iapPromotionView.hideIfPremium();
        }
    }


    /**
     * Called by connectModeView. It only mirrors the mode into setModeView, unlike the dialog
     * path, which also reloads the modes.
     */
    @Override
    public void onModeSelected(String currentMode) {
        setModeView.setSelectMode(currentMode);
    }

    /**
     * A disconnect from the mode view still asks for confirmation, but it skips ad preloading and
     * the disconnect report.
     */
    @Override
    public void onConnectedClick() {
        disconnectVpn(false);
    }

    /**
     * Paints with reset true, so binding to the service never opens a report or shows the disabled
     * look.
     */
    @Override
    protected void onServiceReady() {
        if (isAdded()) {
            updateConnectStatus(true);
            connectModeView.setConnectStatus(connectState);
        }
    }

    /**
     * Left empty; state changes are repainted from onStateChange events.
     */
    @Override
    protected void onStateUpdated() {

    }

    /**
     * Request 2000 is VPN consent, or the direct call from prepareVpnService; 2017 is the server
     * list. For 2017 with RESULT_OK, fixed-IP mode without a valid subscription opens the purchase
     * page instead of reconnecting. Otherwise the current connection is stopped and a new connect
     * starts after 300 ms through prepareVpnService. Other codes go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("requestCode = " + requestCode + " resultCode = " + resultCode);
        switch (requestCode) {
            case 2000:
                if (resultCode == Activity.RESULT_OK) {
                    loadServerAndConnect();
                } else {
                    // Consent was refused or cancelled, so the state returns to DISABLED.
                    setServiceState(AllStateService.ConnectState.DISABLED);
                }
                break;

            case 2017:
                if (resultCode == Activity.RESULT_OK) {
                    if(ConnectManager.getInstance().isFixIp()){
                        if(!SubscriptionUtils.isVipValid()){
                            Context context = getContext();
                            if(context != null){
                                IapActivity.startFrom(context, "billing_iap_page_enter_from_home");
                            }
                        } else {
                            // stopConnect comes from the base class; the 300 ms delay puts the
                            // stop ahead of the new prepare.
                            stopConnect();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    prepareVpnService();
                                }
                            }, 300);
                        }
                    } else {
                        stopConnect();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                prepareVpnService();
                            }
                        }, 300);
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Throws a RuntimeException at once if the host does not implement
     * ConnectFragmentActionListener, which the rate prompt uses.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ConnectFragmentActionListener) {
            actionListener = (ConnectFragmentActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnConnectFragmentActionListener");
        }
    }

    /**
     * The connect button acts by state: DISABLED preloads the main ads and starts a connect,
     * CONNECTING asks the service to stop after a delay, CONNECTED opens the disconnect dialog
     * with ads, and SELECTING returns to DISABLED. Any other state ignores the tap.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.free.vpn.secure.proxy.R.id.connect_btn:
                if (connectState == AllStateService.ConnectState.DISABLED) {
                    AdManager.getInstance().loadVpnMainAds();
                    prepareVpnService();
                } else if (connectState == AllStateService.ConnectState.CONNECTING) {
                    AllConnectService.stopVpnDelayed(getActivity());
                } else if (connectState == AllStateService.ConnectState.CONNECTED) {
                    disconnectVpn(true);
                } else if (connectState == AllStateService.ConnectState.SELECTING) {
                    setServiceState(AllStateService.ConnectState.DISABLED);
                }
                break;
            case com.free.vpn.secure.proxy.R.id.server_region_layout:
                // The server list is blocked only while CONNECTING. In every other state it opens,
                // and picking a server with RESULT_OK reconnects through request 2017.
                if (connectState == AllStateService.ConnectState.CONNECTING) {
                    ToastUtils.showShort(R.string.refresh_server_tip);
                } else {
                    onServerRegionClicked();
                }
                break;
            case com.free.vpn.secure.proxy.R.id.setModeView:
                onSetModeClicked();
                break;
        }

    }

    /**
     * Delivered on the main thread while the fragment is registered, which is from onCreateView to
     * onDestroyView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionError(ConnectionFailedEvent event) {
        Logger.d("ConnectFragment-ConnectionFailedEvent");
        // While connecting, connection failures do not open the failure screen.
        if (!ConnectManager.getInstance().isConnectingVpn()) {
            FragmentActivity activity = getActivity();
            ConnFailedActivity.launchForResult(activity);
            AdEventTracker.logEvent("VpnConnectFailed");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("ConnectFragment onCreate");

        // Bind to LoadDataService
        Intent intent = new Intent(getActivity(), LoadDataService.class);
        // Binds through the application context, so the binding is not tied to the activity;
        // onDestroy unbinds through the same context.
        getActivity().getApplicationContext().bindService(intent, loadServiceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.free.vpn.secure.proxy.R.layout.fragment_connect, container, false);

        connectButton = view.findViewById(com.free.vpn.secure.proxy.R.id.connectButton);
        connectBtnView = view.findViewById(com.free.vpn.secure.proxy.R.id.connect_btn);
        connectBtnView.setOnClickListener(this);
        // A long press opens the log window only when the preference flag is set (see
        // onLongClick).
        connectBtnView.setOnLongClickListener(this);

        iapPromotionView = view.findViewById(com.free.vpn.secure.proxy.R.id.iapPromotionView);
        connectModeView = view.findViewById(com.free.vpn.secure.proxy.R.id.connectModeView);
        connectModeView.setListener(this);

        //注册订阅者
        EventBus.getDefault().register(this);

        View locationLayout = view.findViewById(com.free.vpn.secure.proxy.R.id.server_region_layout);
        locationLayout.setOnClickListener(this);
        countryFlag = view.findViewById(com.free.vpn.secure.proxy.R.id.ivCurrentCountryFlag);
        statusText = view.findViewById(com.free.vpn.secure.proxy.R.id.tvConnectStatus);

        setModeView = view.findViewById(com.free.vpn.secure.proxy.R.id.setModeView);
        setModeView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The binding made in onCreate is released whether or not the service has connected.
        getActivity().getApplicationContext().unbindService(loadServiceConnection);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);

        // Both dialogs are dismissed here so that neither outlives the view.
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        }
        if (selectModeDialog != null && selectModeDialog.isShowing()) {
            selectModeDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is cleared, the delayed rate prompt in showDisconnectReport skips the host
        // after detach.
        actionListener = null;
    }

    /**
     * Redraws the flag from the current server after each ping pass.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PingFinishedEvent event) {
        refreshCountryFlag();
    }

    /**
     * Returns true for every view, which consumes the long press so that no click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == com.free.vpn.secure.proxy.R.id.connect_btn) {
            boolean enable = PrefStore.getInstance().getBoolean("key_enable_show_log_window");
            if (enable) {
                LoggerActivity.start(getContext());
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        // Refreshes the flag, the modes and the promotion each time the screen comes back, for
        // example after the purchase page or the server list.
        super.onResume();

        refreshCountryFlag();
        if (connectModeView != null) {
            connectModeView.refreshModes();
        }
        if (iapPromotionView != null) {
            iapPromotionView.hideIfPremium();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStateChange(ConnectionEvent event) {
        Logger.d("connectionStatus = " + connectState);
        updateConnectStatus(false);
        connectModeView.setConnectStatus(connectState);
        if (isConnected()) {
            IntegrityChecker.reportIfInvalid();
        }
    }

    /**
     * onRateNeeded is called after a stop when the rate check passes and the session ran longer
     * than 600 s.
     */
    public interface ConnectFragmentActionListener {
        void onRateNeeded();
    }

}
