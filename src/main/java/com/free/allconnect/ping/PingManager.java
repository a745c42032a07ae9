/*
 * Pings a fixed list of servers concurrently and reports the one with the lowest ping time. Each
 * server is pinged on a cached thread pool. Every finished job posts a message to a handler on the
 * main looper, so the completion count only changes on the main thread. When the count reaches the
 * number of jobs started, the list is sorted and its first entry is passed to the listener. The
 * manager then cancels itself, and that cancellation is final, so each instance serves one round.
 */
package com.free.allconnect.ping;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.free.allconnect.bean.ServerBean;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PingManager implements Handler.Callback {
    private int totalCount;
    private int completedCount;
    /**
     * A private copy of the caller's list. It is sorted in place at the end and cleared by cancel.
     */
    private List<ServerBean> servers = new ArrayList<>();
    private PingListener listener;
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    private ExecutorService executor;
    private boolean cancelled;

    public PingManager(List<ServerBean> servers) {
        if (servers != null) {
            this.servers.addAll(servers);
        }
        executor = Executors.newCachedThreadPool();
    }

    private void deliverResult() {
        if (listener != null && !cancelled) {
            Collections.sort(servers, new Comparator<ServerBean>() {
                @Override
                public int compare(ServerBean o, ServerBean t1) {
                    // Ascending ping time, so index 0 is the fastest. Servers whose ping failed
                    // carry Pinger's 1000 ms value and sort toward the end.
                    return (int) o.getPingTime() - (int) t1.getPingTime();
                }
            });
            ServerBean server = null;
            if (servers.size() > 0) {
                server = servers.get(0);
                Logger.d("pingCountryResult = " + servers + "\n\nselectServer = " + server);
            }
            // server is null only when the list was empty at this point.
            listener.onServerResult(server);
        }
        // Runs whether or not a result was delivered, shutting down the pool after the round.
        cancel();
    }

    private void notifyStarted() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    private void onServerPinged() {
        completedCount++;
        // With an empty list, start submits no job, so this is never reached and onServerResult is
        // not called.
        if (completedCount == totalCount) {
            deliverResult();
        }
    }

    public void cancel() {
        // The flag makes repeated calls do nothing. shutdownNow interrupts running pings, and
        // deliverResult checks the flag, so a cancelled round reports nothing.
        if (!cancelled) {
            cancelled = true;
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }
            servers.clear();
        }
    }

    public void start() {
        notifyStarted();
        // totalCount is built while submitting. Because the handler runs on the main thread,
        // completions are processed only after this loop returns when start is called from that
        // thread.
        totalCount = 0;
        completedCount = 0;
        for (ServerBean server : servers) {
            totalCount++;
            executor.execute(new PingJob(server));
        }
    }

    public void setListener(PingListener listener) {
        this.listener = listener;
    }

    private class PingJob implements Runnable {

        private ServerBean server;

        public PingJob(ServerBean server) {
            this.server = server;
        }

        @Override
        public void run() {
            try {
                // The message is sent even when the ping throws, so every submitted job counts
                // toward completion.
                Pinger.pingServer(server);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(100);
        }
    }

    public interface PingListener {

        void onStarted();

        void onServerResult(ServerBean server);
    }

    @Override
    public boolean handleMessage(Message message) {
        // 100 is the only message this manager sends; other codes are consumed without effect.
        if (message.what == 100) {
            onServerPinged();
        }
        return true;
    }
}
