/*
 * Fragment counterpart of BaseConnectActivity: it binds AllStateService through the application
 * context, listens for state changes and keeps connectState in step with the service. Unlike the
 * activity, a completed binding only calls onServiceReady, so onStateUpdated first runs when the
 * service reports a change.
 */
package com.free.allconnect.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.free.allconnect.service.AllConnectService;
import com.free.allconnect.service.AllStateService;
import com.free.base.BaseFragment;
import com.free.base.helper.util.Utils;

public abstract class BaseConnectFragment extends BaseFragment implements AllStateService.StateListener {

    /**
     * Null until onServiceConnected and again after a disconnect, so subclasses must check it
     * before use.
     */
    protected AllStateService service;
    protected AllStateService.ConnectState connectState = AllStateService.ConnectState.DISABLED;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ((AllStateService.LocalBinder) iBinder).getService();
            service.addListener(BaseConnectFragment.this);
            if (service != null) {
                connectState = service.getConnectState();
            }
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };

    protected void stopConnect() {
        // Sends the stop action through the application context, which does not depend on the
        // fragment being attached.
        AllConnectService.sendStopAction(Utils.getApp());
    }

    protected boolean isConnected() {
        return connectState == AllStateService.ConnectState.CONNECTED;
    }

    protected abstract void onServiceReady();

    protected abstract void onStateUpdated();

    protected void setServiceState(AllStateService.ConnectState state) {
        // Writes are dropped silently while the service is not bound.
        if (this.service != null) {
            this.service.setConnectState(state);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity must be non-null at this point. Binding through the application context ties
        // the connection's release to this fragment's own onDestroy rather than to the activity.
        Context context = getActivity().getApplicationContext();
        Intent intent = new Intent(context, AllStateService.class);

        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Listener removal happens only while service is set; the binding made in onCreate is always
     * released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (service != null) {
            service.removeListener(this);
        }
        getActivity().getApplicationContext().unbindService(serviceConnection);
    }

    @Override
    public void stateChanged() {
        // Reads the state from the service on every notification, because the callback carries no
        // value.
        connectState = service != null ? service.getConnectState() : AllStateService.ConnectState.DISABLED;
        onStateUpdated();
    }
}
