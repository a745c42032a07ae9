// Stand-in for strongSwan's org.strongswan.android.logic.VpnStateService: the bound service that
// holds the IKEv2 engine's state and error state and tells its listeners (on the main thread) when
// they change. CharonVpnService (stand-in) sets them.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds state and error state in volatile fields. Each setter posts one main-thread pass over the
 * listeners, which read the fields when the post runs and may already see a later change.
 */
public class VpnStateService extends Service {
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile State state = State.DISABLED;
    private volatile ErrorState errorState = ErrorState.NO_ERROR;

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    /** Called by CharonVpnService; a new state clears the error state. */
    void setState(State state) {
        this.state = state;
        this.errorState = ErrorState.NO_ERROR;
        notifyListeners();
    }

    /** Called by CharonVpnService; the state itself stays as it is (CONNECTING). */
    void setError(ErrorState errorState) {
        this.errorState = errorState;
        notifyListeners();
    }

    private void notifyListeners() {
        handler.post(() -> {
            for (VpnStateListener listener : listeners) {
                listener.stateChanged();
            }
        });
    }
}
