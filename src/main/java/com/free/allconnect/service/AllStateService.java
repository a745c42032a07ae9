/*
 * Merges connection state from strongSwan's VpnStateService (IKEv2) and OpenVPN's VpnStatus into
 * one ConnectState and republishes it. Each source, like setConnectState and
 * SetConnectionStateEvent, writes requestedState and posts a callable to the handler, which copies
 * it into currentState only when it differs, so only real changes reach listeners. On a change,
 * AllConnectService listeners run first, then the CONNECTED or DISABLED side effects, then
 * ConnectManager, the other listeners, the status notification and a ConnectionEvent on EventBus.
 * The service also runs in the foreground, refreshes traffic figures for a speed notification and
 * watches connectivity broadcasts.
 */
package com.free.allconnect.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.free.allconnect.ConnectManager;
import com.free.allconnect.R;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.CannotOpenTunEvent;
import com.free.allconnect.event.ConnectionEvent;
import com.free.allconnect.event.PingFinishedEvent;
import com.free.allconnect.event.SetConnectionStateEvent;
import com.free.allconnect.traffic.TrafficManager;
import com.free.base.bean.NotificationBaseParam;
import com.free.base.helper.util.NetworkUtils;
import com.free.base.helper.util.Utils;
import com.free.base.utils.NotificationHelper;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.strongswan.android.logic.VpnStateService;

/**
 * Receives callbacks from four sources: strongSwan state, OpenVPN state, handler messages for the
 * traffic refresh, and traffic updates.
 */
public class AllStateService extends Service implements VpnStatus.StateListener,
        VpnStateService.VpnStateListener, Handler.Callback, TrafficManager.TrafficListener {
    /**
     * SELECTING and AUTH_ERROR have no case in updateNotification, so entering them leaves the
     * notification as it was.
     */
    public enum ConnectState {
        SELECTING,
        LOADING,
        DISABLED,
        CONNECTING,
        CONNECTED,
        TESTING,
        DISCONNECTING,
        AUTH_ERROR
    }
    /**
     * Holds no duplicates because of the check in addListener; postStateUpdate walks it twice per
     * change, in two groups.
     */
    private final List<StateListener> listeners = new ArrayList<>();
    private final IBinder binder = new LocalBinder();
    /**
     * Guards only the assignment of vpnStateService in the connection callbacks.
     */
    private final Object lock = new Object();
    private VpnStateService vpnStateService;
    /**
     * Latest state asked for by any source, shared by all posted callables. If two requests arrive
     * before the handler runs, both callables see the later value: the first applies it and the
     * second finds no difference, so the earlier state is never published.
     */
    private ConnectState requestedState,
            currentState = ConnectState.DISABLED;
    private Handler handler = new Handler();
    /**
     * Delivers TrafficManager's messages to handleMessage on this thread.
     */
    private Handler messageHandler = new Handler(this);
    private ConnectivityReceiver connectivityReceiver;
    private NetworkUtils.NetworkType networkType;
    private ConnectionStatus connectionStatus;
    private int reconnectCount;
    /**
     * Created in onCreate or onStartCommand, whichever finds it null, and destroyed and set to
     * null in onDestroy.
     */
    public NotificationBaseParam notificationParam;

    /**
     * From Android O a background start must use startForegroundService, and onStartCommand then
     * calls startForeground to meet that requirement.
     */
    public static void startStateService(Context context) {
        Intent intent =new Intent(Utils.getApp(), AllStateService.class);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            context.startForegroundService(intent);
        }else {
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same LocalBinder, which hands out this instance.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("AllStateService onCreate");
        // The strongSwan listener is registered in vpnConnection once this bind completes, while
        // OpenVPN's listener is added directly below.
        bindService(new Intent(this, VpnStateService.class), vpnConnection,
                Service.BIND_AUTO_CREATE);
        VpnStatus.addStateListener(this);
        registerConnectivityReceiver();
        // TrafficManager is given messageHandler and the message code that handleMessage checks
        // for, then refreshed once.
        TrafficManager.getInstance().setHandler(messageHandler, 0x23F2);
        TrafficManager.getInstance().refresh();
        // Registration is what makes the @Subscribe methods below receive events; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
        if(notificationParam == null) {
            notificationParam = new NotificationBaseParam(this);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes what onCreate set up, then stopForeground(true) removes the foreground
        // notification.
        unbindService(vpnConnection);
        super.onDestroy();
        Logger.d("AllStateService onDestroy");
        VpnStatus.removeStateListener(this);
        if (vpnStateService != null) {
            vpnStateService.unregisterListener(this);
        }
        EventBus.getDefault().unregister(this);
        notificationParam.destroy();
        notificationParam = null;
        TrafficManager.getInstance().release();
        unregisterConnectivityReceiver();
        stopForeground(true);
    }

    /**
     * Refreshes the country shown in the notification after a ping; in fixed-IP mode the VIP
     * server replaces the current one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PingFinishedEvent event) {
        ServerBean serverBean = ConnectManager.getInstance().getCurrentServer();
        if (ConnectManager.getInstance().isFixIp()) {
            serverBean = ConnectManager.getInstance().getVipCurrentServer();
        }
        if (serverBean != null && notificationParam != null) {
            String countryCode = serverBean.getCountry();
            String countryName = serverBean.getCountryName();
            notificationParam.updateParams(countryCode, countryName);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetConnectStateEvent(SetConnectionStateEvent event) {
        if (event != null) {
            // Uses the same compare-and-set as setConnectState, so a request equal to the current
            // state changes nothing.
            requestedState = event.connectState;
            postStateUpdate(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    if (currentState != requestedState) {
                        currentState = requestedState;
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Running every update on the handler serialises them on one thread. Because the
     * AllConnectService loop runs before ConnectManager.setConnectState, a reaction there (such as
     * starting the next auto mode) still sees the previous state in ConnectManager. An exception
     * from any step is printed and ends the rest of that update.
     */
    private void postStateUpdate(final Callable<Boolean> r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (r.call()) {
                        for (StateListener l : listeners) {
                            if (l instanceof AllConnectService) {
                                l.stateChanged();
                            }
                        }
                        // Entering CONNECTED starts traffic listening and counting and records the
                        // connect time.
                        if (currentState == ConnectState.CONNECTED) {
                            onVpnConnected();
                            ConnectManager.getInstance().setConnectTime(System.currentTimeMillis());
                            TrafficManager.getInstance().onConnected();
                        }
                        // Entering DISABLED stops traffic listening, cancels the notification and
                        // records the disconnect time.
                        if (currentState == ConnectState.DISABLED) {
                            clearNotification();
                            ConnectManager.getInstance().setDisconnectTime(System.currentTimeMillis());
                            TrafficManager.getInstance().onDisconnected();
                        }
                        ConnectManager.getInstance().setConnectState(currentState);
                        for (StateListener l : listeners) {
                            if (!(l instanceof AllConnectService)) {
                                l.stateChanged();
                            }
                        }
                        updateNotification(currentState);
                        EventBus.getDefault().post(new ConnectionEvent(currentState));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every start command posts the network-off notification through startForeground with id 199,
     * which a startForegroundService start requires; START_STICKY lets the system recreate the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("AllStateService onStartCommand");
        if(notificationParam == null) {
            notificationParam = new NotificationBaseParam(this);
        }
        Notification notification = NotificationHelper.buildNetworkOffNotification(this);
        startForeground(199, notification);
        return START_STICKY;
    }

    /**
     * Acts only while CONNECTED; the format receives dataUp, dataDown, speedUp, speedDown in that
     * order. The country is refreshed when the server's code differs from the one shown, and the
     * notification is reposted without sound or vibration.
     */
    @Override
    public void onTrafficUpdate(String dataDown, String dataUp, String speedDown, String speedUp) {
        try {
            if (currentState == ConnectState.CONNECTED) {
                final String extra = getString(R.string.network_speed_and_data, dataUp, dataDown,
                        speedUp, speedDown);
                ServerBean serverBean = ConnectManager.getInstance().getCurrentServer();
                if (ConnectManager.getInstance().isFixIp()) {
                    serverBean = ConnectManager.getInstance().getVipCurrentServer();
                }
                if (serverBean != null && !TextUtils.equals(serverBean.getCountry(),
                        notificationParam.getCountryCode())) {
                    String countryCode = serverBean.getCountry();
                    String countryName = serverBean.getCountryName();
                    notificationParam.updateParams(countryCode, countryName);
                }
                notificationParam.setExtra(extra);
                notificationParam.setSoundAndVibrate(false);
                NotificationHelper.notifyNetworkSpeed(notificationParam);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning false lets the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            if (msg.what == 0x23F2) {
                TrafficManager.getInstance().refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * registerListener runs outside the lock, after the field has been set.
     */
    private final ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.d("AllStateService onServiceConnected");
            synchronized (lock) {
                vpnStateService = ((VpnStateService.LocalBinder) iBinder).getService();
            }
            vpnStateService.registerListener(AllStateService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.d("AllStateService onServiceDisconnected");
            synchronized (lock) {
                vpnStateService = null;
            }
        }
    };

    /**
     * indexOf compares with equals, so adding a registered listener again is ignored.
     */
    public void addListener(StateListener listener) {
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener);
        }
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * AllConnectService uses this for LOADING, DISABLED and DISCONNECTING; it follows the same
     * path as engine reports, so listeners hear only real changes.
     */
    public void setConnectState(ConnectState connectState) {
        requestedState = connectState;
        postStateUpdate(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (currentState != requestedState) {
                    currentState = requestedState;
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public interface StateListener {
        void stateChanged();
    }

    public ConnectState getConnectState() {
        return currentState;
    }

    /**
     * A CONNECTING state carrying an error counts as failure: auth, lookup and peer-auth failures
     * become AUTH_ERROR, which AllConnectService retries once, and any other error becomes
     * DISABLED. A strongSwan state outside the switch leaves requestedState at the previous
     * request, so the posted update repeats it.
     */
    @Override
    public void stateChanged() {
        if (vpnStateService == null) {
            return;
        }
        VpnStateService.State state = vpnStateService.getState();
        VpnStateService.ErrorState errorState = vpnStateService.getErrorState();
        if (state == VpnStateService.State.CONNECTING &&
                (errorState != VpnStateService.ErrorState.NO_ERROR)) {
            if ((errorState == VpnStateService.ErrorState.AUTH_FAILED) ||
                    (errorState == VpnStateService.ErrorState.LOOKUP_FAILED) ||
                    (errorState == VpnStateService.ErrorState.PEER_AUTH_FAILED)) {
                requestedState = ConnectState.AUTH_ERROR;
            } else {
                requestedState = ConnectState.DISABLED;
            }
        } else {
            switch (state) {
                case CONNECTING:
                    requestedState = ConnectState.CONNECTING;
                    break;
                case CONNECTED:
                    requestedState = ConnectState.CONNECTED;
                    break;
                case DISABLED:
                    requestedState = ConnectState.DISABLED;
                    break;
            }
        }
        postStateUpdate(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (currentState != requestedState) {
                    currentState = requestedState;
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * A log message containing Cannot open TUN clears both flags and sends the delayed stop before
     * any state is requested, so the DISABLED that follows is not counted as a failed attempt.
     * reconnectCount restarts at VPN_GENERATE_CONFIG and grows with each RECONNECTING. Levels
     * without a case keep the previous requestedState.
     */
    @Override
    public void updateState(String state, String logMessage, int localizedResId,
                            ConnectionStatus level) {
        Logger.d("OpenVPN state = " + state + " logmessage = " + logMessage +
                " level = " + level);
        connectionStatus = level;
        if (TextUtils.equals(state, "VPN_GENERATE_CONFIG")) {
            reconnectCount = 0;
        } else if (TextUtils.equals(state, "RECONNECTING")) {
            reconnectCount++;
        }
        if (!TextUtils.isEmpty(logMessage) && logMessage.contains("Cannot open TUN")) {
            EventBus.getDefault().post(new CannotOpenTunEvent());
            ConnectManager.getInstance().setConnectingVpn(false);
            ConnectManager.getInstance().setAutoConnecting(false);
            AllConnectService.sendStopDelayAction(this);
            return;
        }
        switch (level) {
            case LEVEL_START:
            case LEVEL_WAITING_FOR_USER_INPUT:
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_CONNECTING_SERVER_REPLIED:
                requestedState = ConnectState.CONNECTING;
                break;
            case LEVEL_CONNECTED:
                requestedState = ConnectState.CONNECTED;
                break;
            case LEVEL_NOTCONNECTED:
                requestedState = ConnectState.DISABLED;
                break;
        }
        postStateUpdate(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (currentState != requestedState) {
                    currentState = requestedState;
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    /**
     * Usable only for binds within the same process, where AllConnectService casts the IBinder to
     * this class.
     */
    public class LocalBinder extends Binder {
        public AllStateService getService() {
            return AllStateService.this;
        }
    }

    private void onVpnConnected() {
        TrafficManager.getInstance().addTrafficListener(this);
    }

    private void clearNotification() {
        TrafficManager.getInstance().removeTrafficListener(this);
        NotificationHelper.cancelNotification(this);
    }

    /**
     * Listens for the connectivity-change broadcast action with the highest filter priority.
     */
    private void registerConnectivityReceiver() {
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, filter);
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    /**
     * While not CONNECTED, notifies when the network type changes and the device is connected; the
     * first broadcast only records the type. While CONNECTED the stored type is not updated, so
     * the first comparison after disconnecting uses the type from before the connection.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                NetworkUtils.NetworkType currentType = NetworkUtils.getNetworkType();
                if (currentState == ConnectState.CONNECTED) {
                    return;
                }
                if (networkType != null && networkType != currentType &&
                        NetworkUtils.isConnected()) {
                    NotificationHelper.notifyNetChanged(context);
                }
                networkType = currentType;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * DISABLED cancels the notification instead of showing text, and states without a case leave
     * state null, so nothing is posted.
     */
    private void updateNotification(ConnectState connectState) {
        String state = null;
        switch (connectState) {
            case LOADING:
                state = getString(R.string.vpn_state_loading);
                break;
            case TESTING:
                state = getString(R.string.vpn_state_testing);
                break;
            case DISABLED:
                state = getString(R.string.vpn_state_default);
                break;
            case CONNECTED:
                state = getString(R.string.vpn_state_connected);
                break;
            case CONNECTING:
                state = getString(R.string.vpn_state_connecting);
                break;
            case DISCONNECTING:
                state = getString(R.string.vpn_state_disconnecting);
                break;
        }
        if(connectState == ConnectState.DISABLED) {
            NotificationHelper.cancelNotification(this);
        } else if(!TextUtils.isEmpty(state)){
            NotificationHelper.notifyMessage(this, state);
        }
    }
}
