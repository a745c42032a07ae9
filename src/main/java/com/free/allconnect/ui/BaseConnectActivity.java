/*
 * Base activity that starts and binds AllStateService, registers itself as a state listener and
 * copies the service's connect state into connectState for subclasses. When the binding completes,
 * subclasses get onServiceReady followed by onStateUpdated. Later state changes reach
 * onStateUpdated through stateChanged. It also offers helpers that show a rating dialog and add or
 * remove a RateFragment in a holder view, with fragmentPending recording whether one was
 * requested.
 */
package com.free.allconnect.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.FragmentTransaction;

import com.free.allconnect.ConnectManager;
import com.free.allconnect.service.AllStateService;
import com.free.base.BaseActivity;
import com.free.base.helper.util.NetworkUtils;
import com.free.base.rate.dialog.RateDialogFragment;
import com.free.base.rate.fragment.RateFragment;

public abstract class BaseConnectActivity extends BaseActivity implements AllStateService.StateListener {

    /**
     * Stays DISABLED until the service binds, and becomes DISABLED again whenever stateChanged
     * runs without a bound service.
     */
    protected AllStateService.ConnectState connectState = AllStateService.ConnectState.DISABLED;
    protected RateFragment fragment;
    /**
     * Set by addFragmentOfType even if the transaction then fails, and cleared by removeFragment.
     * onResume uses it to remove the fragment when the network is down.
     */
    protected boolean fragmentPending;
    private AllStateService service;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ((AllStateService.LocalBinder) iBinder).getService();
            service.addListener(BaseConnectActivity.this);
            if (service != null) {
                connectState = service.getConnectState();
            }
            onServiceReady();
            // Runs stateChanged once, right after onServiceReady, so subclasses receive the
            // initial state through onStateUpdated.
            stateChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After a disconnect, stateChanged reports DISABLED and onDestroy skips listener
            // removal.
            service = null;
        }
    };

    public BaseConnectActivity(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    protected boolean isNetworkAvailable() {
        return NetworkUtils.isConnected();
    }

    /**
     * The elapsed count is scaled by 60 when inMinutes is true. For example, 6 becomes 360 and
     * passes. With false, 300 fails and 301 passes, because the test is strictly greater.
     */
    protected boolean isDurationOver(boolean inMinutes) {
        long time = ConnectManager.getInstance().getElapsedSeconds();

        if (inMinutes) {
            time = time * 60;
        }
        return time > 300;
    }

    protected void showRateDialog(boolean showReward) {
        RateDialogFragment dialog = RateDialogFragment.newInstance(showReward);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, RateDialogFragment.TAG);
        // commitAllowingStateLoss lets the dialog be added even after the activity state was
        // saved, at the cost of the dialog not being restored.
        transaction.commitAllowingStateLoss();
    }

    protected void addFragment(int holderId) {
        addFragmentOfType(holderId, 0);
    }

    protected void addFragmentOfType(int holderId, int fragmentType) {
        fragmentPending = true;

        try {
            FragmentTransaction transaction;
            transaction = getSupportFragmentManager().beginTransaction();

            // The fragment is created once and then reused, so fragmentType only takes effect on
            // the first call.
            if (fragment == null) {
                fragment = RateFragment.newInstance(fragmentType);
            }

            fragment.setCallback(new RateFragment.Callback() {
                @Override
                public void onShown() {
                }

                @Override
                public void onRated(int rating) {
                }
            });
            // replace removes whatever fragment currently sits in the holder. commit throws if the
            // state is already saved, and the catch absorbs that.
            transaction.replace(holderId, fragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void removeFragment() {
        fragmentPending = false;
        if (fragment != null) {
            // fragmentPending is already false at this point, so a removal skipped while the
            // activity is hidden is not retried by onResume.
            if (!activityVisible) {
                return;
            }
            try {
                FragmentTransaction transaction;
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @SuppressWarnings("unused")
    protected boolean isConnected() {
        return connectState == AllStateService.ConnectState.CONNECTED;
    }

    protected abstract void onServiceReady();

    protected abstract void onStateUpdated();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started and then bound through the application context, so onDestroy must
        // unbind through that same context.
        AllStateService.startStateService(this);

        Context context = getApplicationContext();
        Intent intent = new Intent(this, AllStateService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (service != null) {
            service.removeListener(this);
        }

        Context context = getApplicationContext();
        context.unbindService(serviceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isNetworkAvailable() && fragmentPending) {
            removeFragment();
        }
    }

    @Override
    public void stateChanged() {
        connectState = service != null ? service.getConnectState() : AllStateService.ConnectState.DISABLED;
        onStateUpdated();
    }
}
