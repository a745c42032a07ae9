/*
 * Keeps one process-wide sampler over TrafficStats for this app's uid. onConnected records
 * baseline counters and takes a first sample. Each refresh computes totals against the baseline
 * and speeds against the previous sample, pushes them to the listeners as formatted text, and
 * reposts message what for one second later. onDisconnected and release stop the loop by clearing
 * monitoring and the pending message, and the handler's owner must route that message back to
 * refresh.
 */
package com.free.allconnect.traffic;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the app's traffic (the tunnel's packets go through its own sockets) from the moment a
 * connection is made. While connected, refresh() samples the counters, tells the listeners the
 * totals and speeds, and asks the handler given in setHandler to call it again a second later.
 */
public class TrafficManager {
    private static TrafficManager instance;

    /**
     * Copy-on-write, so a listener may add or remove listeners while refresh iterates over them.
     */
    private final List<TrafficListener> listeners = new CopyOnWriteArrayList<>();
    private Handler handler;
    private int what;
    private boolean monitoring;
    private long startRx;
    private long startTx;
    private long lastRx;
    private long lastTx;
    private long lastTime;
    private long download;
    private long upload;

    private TrafficManager() {
    }

    public static synchronized TrafficManager getInstance() {
        if (instance == null) {
            instance = new TrafficManager();
        }
        return instance;
    }

    /**
     * The handler receives message {@code what} whenever the next sample is due; its owner then
     * calls refresh().
     */
    public void setHandler(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    public void addTrafficListener(TrafficListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeTrafficListener(TrafficListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts counting from zero.
     */
    public void onConnected() {
        // The baseline and the previous sample start equal, so the first refresh reports totals
        // near zero.
        startRx = lastRx = rxBytes();
        startTx = lastTx = txBytes();
        lastTime = SystemClock.elapsedRealtime();
        download = 0;
        upload = 0;
        monitoring = true;
        refresh();
    }

    /**
     * Stops sampling; the totals stay readable for the report.
     */
    public void onDisconnected() {
        monitoring = false;
        if (handler != null) {
            handler.removeMessages(what);
        }
    }

    public void refresh() {
        if (!monitoring) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long rx = rxBytes();
        long tx = txBytes();
        // At least 1 ms, so two samples taken in the same millisecond do not divide by zero.
        long elapsed = Math.max(1, now - lastTime);
        // Bytes per second: 50,000 new bytes over 2,000 ms give 50,000 × 1000 / 2000 = 25,000,
        // shown as "24.4 KB/s"; a counter that went down counts as 0.
        long downSpeed = Math.max(0, rx - lastRx) * 1000 / elapsed;
        long upSpeed = Math.max(0, tx - lastTx) * 1000 / elapsed;
        lastRx = rx;
        lastTx = tx;
        lastTime = now;
        download = Math.max(0, rx - startRx);
        upload = Math.max(0, tx - startTx);
        for (TrafficListener listener : listeners) {
            listener.onTrafficUpdate(formatBytes(download), formatBytes(upload),
                    formatBytes(downSpeed) + "/s", formatBytes(upSpeed) + "/s");
        }
        // Removing first keeps at most one sample pending, even when refresh is also called
        // directly; with no handler, nothing is rescheduled.
        if (handler != null) {
            handler.removeMessages(what);
            handler.sendEmptyMessageDelayed(what, 1000);
        }
    }

    /**
     * After release, a later onConnected samples once but schedules nothing until setHandler
     * supplies a handler again.
     */
    public void release() {
        onDisconnected();
        handler = null;
    }

    public String getDownloadText() {
        return formatBytes(download);
    }

    public String getUploadText() {
        return formatBytes(upload);
    }

    private static long rxBytes() {
        // TrafficStats returns -1 when uid statistics are unsupported; clamping turns that into 0,
        // so every total and speed stays 0.
        return Math.max(0, TrafficStats.getUidRxBytes(Process.myUid()));
    }

    private static long txBytes() {
        return Math.max(0, TrafficStats.getUidTxBytes(Process.myUid()));
    }

    /**
     * Uses binary units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KB", 1,572,864
     * gives "1.5 MB", and the scale stops at TB. Locale.ENGLISH keeps the decimal point a dot.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes / 1024d;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", value, units[unit]);
    }

    /**
     * Totals since the connection was made, then the current speeds.
     */
    public interface TrafficListener {
        void onTrafficUpdate(String download, String upload, String downloadSpeed, String uploadSpeed);
    }
}
