// Stand-in for ics-openvpn's de.blinkt.openvpn.core.VpnStatus: the static hub through which the
// OpenVPN engine (here the OpenVPNService stand-in) reports its state to listeners, and the log it
// keeps of those reports (shown by the app's LoggerActivity).
package de.blinkt.openvpn.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps listeners and a rolling log of at most 500 timestamped lines, dropping the oldest. Each
 * state update is logged first, then passed to every listener in turn.
 */
public class VpnStatus {
    private static final int MAX_LOG_LINES = 500;
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<String> logBuffer = new ArrayList<>();

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /** Called by the engine: logs the state and tells every listener. */
    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        logInfo(state + (message == null || message.isEmpty() ? "" : " " + message));
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resId, level);
        }
    }

    public static void setConnectedVPN(String uuid) {
        for (StateListener listener : stateListeners) {
            listener.setConnectedVPN(uuid);
        }
    }

    public static void logInfo(String message) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
        synchronized (logBuffer) {
            logBuffer.add(time + " " + message);
            if (logBuffer.size() > MAX_LOG_LINES) {
                logBuffer.remove(0);
            }
        }
    }

    /** A copy of the log lines, oldest first. */
    public static List<String> getLogLines() {
        synchronized (logBuffer) {
            return new ArrayList<>(logBuffer);
        }
    }
}
