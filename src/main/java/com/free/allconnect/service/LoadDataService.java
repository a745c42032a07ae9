/*
 * Runs a foreground Android service that loads an encrypted server configuration, either from two
 * network endpoints raced against each other or from a copy cached in preferences. It applies the
 * configuration's global and ad settings, pings every regular and VIP server on a thread pool, and
 * keeps the fastest of each. Control goes from onStartCommand through handleIntent to
 * refreshWithCache or loadFromNetwork. The first result to reach applyResponse wins through
 * responseApplied, and applyCachedResponse then fills the server lists from the cache and calls
 * startPing. A main-thread Handler runs ping progress and the load and ping timeouts, and
 * finishPing publishes results, notifies listeners and stops the service.
 */
package com.free.allconnect.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.free.ads.AdManager;
import com.free.ads.R;
import com.free.ads.utils.ChannelUtils;
import com.free.allconnect.ConnectManager;
import com.free.allconnect.bean.InitResponse;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.ping.Pinger;
import com.free.allconnect.event.PingFinishedEvent;
import com.free.base.AppConfig;
import com.free.base.helper.util.PrefStore;
import com.free.base.helper.util.Utils;
import com.free.base.helper.util.TimeUtils;
import com.free.base.http.HttpClient;
import com.free.base.utils.ActionUtils;
import com.free.base.utils.DesCipher;
import com.free.base.utils.NotificationHelper;

import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LoadDataService extends Service {

    /**
     * Pool sizes scale with core count; with 4 cores the pool keeps 9 core threads and grows to at
     * most 33.
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount * 2 + 1;
    private static final int maxPoolSize = cpuCount * 8 + 1;
    /**
     * A SynchronousQueue stores no tasks, so each execute must hand its task straight to a thread,
     * starting new ones up to maxPoolSize. Past that limit the task goes to rejectedHandler. The
     * same queue object is reused by every pool that startPing creates.
     */
    private BlockingQueue<Runnable> workQueue = new SynchronousQueue<>();

    /**
     * The factory is a field, so the thread counter keeps counting across the pools that
     * successive startPing calls create.
     */
    private ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AdvacnedAsyncTask #" + threadCounter.getAndIncrement());
        }
    };
    /**
     * When all maxPoolSize threads are busy, this blocks the submitting thread in put until a
     * worker takes the task. Submission runs on its own thread in startPing, so this wait never
     * stalls the main thread. Once the pool is shut down, a rejected task is dropped and never
     * sends its progress message.
     */
    private RejectedExecutionHandler rejectedHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            if (!executor.isShutdown()) {
                try {
                    executor.getQueue().put(r);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Both server lists are guarded by synchronizing on the list itself. applyCachedResponse
     * refills them and finishPing hands them to ConnectManager.
     */
    private final List<ServerBean> servers = new ArrayList<>();//普通服务器列表
    private final List<ServerBean> vipServers = new ArrayList<>();//Vip服务器列表
    /**
     * Replaced on every startPing; the old pool is shut down first.
     */
    private ExecutorService pingExecutor;
    /**
     * Set to the total number of servers when pinging starts. finishPing runs when pingProgress
     * reaches it.
     */
    private int pingCount;
    /**
     * Only changed on the main-thread Handler, one step per finished PingTask.
     */
    private int pingProgress;
    /**
     * Start of the current ping round, used by the 15 s timeout in message 2 and by finishPing for
     * the cost string.
     */
    private long pingStartTime;
    /**
     * Start of the current network load, used by the 10 s timeout in message 1 and by the request
     * cost strings.
     */
    private long loadStartTime;
    private String primaryUrl;
    private String backupUrl;
    /**
     * True once a source has claimed applyResponse, so only the first network reply or timeout
     * fallback is used. loadFromNetwork resets it, and message 1 stops polling once it is set.
     */
    private boolean responseApplied;

    /**
     * Forces a network reload. On Android O and later the service must call startForeground soon
     * after startForegroundService, which onStartCommand does on every start.
     */
    public static void startRefresh(Context context) {
        Intent intent = new Intent(context, LoadDataService.class);
        intent.setAction("easyvpn.free.vpn.unblock.proxy.action.refresh_data");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Same as startRefresh, but handleIntent uses the cached response while isCacheValid holds.
     */
    public static void startRefreshFromCache(Context context) {
        Intent intent = new Intent(context, LoadDataService.class);
        intent.setAction("easyvpn.free.vpn.unblock.proxy.action.refresh_data_use_cache");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 开始对已加载服务器进行ping
     */
    private void startPing() {
        Logger.d("startPing...");
        // The pinging flag is set first, so a second applyCachedResponse during this round
        // abandons its refill and finishPing treats the round as active.
        ConnectManager.getInstance().setPinging(true);
        //通知执行了ping动作
        notifyPingStart();
        if (pingExecutor != null) {
            try {
                // Interrupts any pings still running from an earlier round before the pool is
                // replaced.
                pingExecutor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Extra threads above the core size exit after 5 seconds idle.
        pingExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 5L,
                TimeUnit.SECONDS, workQueue, threadFactory, rejectedHandler);
        pingStartTime = System.currentTimeMillis();
        // The count is taken when the round starts. With both lists empty no task reports back, so
        // only the 15 s timeout in message 2 ends the round.
        pingCount = servers.size() + vipServers.size();
        pingProgress = 0;
        // Tasks are queued from a separate thread, because execute can block in rejectedHandler
        // when the pool is full.
        new Thread() {
            @Override
            public void run() {
                super.run();
                //先ping普通服务器列表
                synchronized (servers) {
                    for (ServerBean server : servers) {
                        pingExecutor.execute(new PingTask(server));
                    }
                }

                //再ping Pro服务器列表
                synchronized (vipServers) {
                    for (ServerBean server : vipServers) {
                        pingExecutor.execute(new PingTask(server));
                    }
                }

            }
        }.start();

        //定时检查ping是否超时
        handler.sendEmptyMessageDelayed(2, 500L);
        Logger.d("all task has been added into the exe pool... isPinging = " + ConnectManager.getInstance().isPinging());
    }

    /**
     * Built on the thread that creates the service, normally the main thread. All messages run one
     * at a time there, which is why pingProgress and the timestamps need no locking.
     */
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long diff;
            switch (msg.what) {
                // Message 0 is sent by each PingTask when it ends, whether it succeeded or threw.
                case 0:
                    //某个服务器ping完成
                    onPingProgress();
                    break;
                case 1:
                    // Message 1 polls every 500 ms. It stops once a response is applied, and after
                    // 10 s it falls back to the cache. For example, with no reply after 10.2 s
                    // onLoadTimeout runs and the poll ends.
                    diff = System.currentTimeMillis() - loadStartTime;
                    if (responseApplied) {
                        return;
                    }
                    if (diff > 10000L) {
                        //load time out, we will load server data from the local
                        onLoadTimeout();
                        return;
                    }
                    handler.sendEmptyMessageDelayed(1, 500L);
                    break;
                case 2:
                    // Message 2 polls every 500 ms only while pinging is on, so polling stops once
                    // finishPing clears the flag. After 15 s it ends the round with whatever
                    // results exist.
                    diff = System.currentTimeMillis() - pingStartTime;
                    if (ConnectManager.getInstance().isPinging()) {
                        if (diff > 15000L) {//ping超过15s就强制选择最优服务器进行使用
                            //after 15s.. we will force to select the best already pinged server
                            Logger.d("ping expired, select best from already pinged server... isPinging = " + ConnectManager.getInstance().isPinging());
                            finishPing();
                            return;
                        }

                        handler.sendEmptyMessageDelayed(2, 500L);
                    }
                    break;

            }
        }
    };

    /**
     * Decrypts and parses the cached response and refills both lists from it, then starts a ping
     * round. If a round is already running the refill is skipped and the service keeps going. A
     * null result or any exception, such as a missing server list, stops the service.
     */
    private void applyCachedResponse() {
        try {
            String localData = PrefStore.getInstance().getString("pref_encode_server_response_key_6");
            InitResponse response = JSON.parseObject(DesCipher.decryptString(localData), InitResponse.class);
            if (response != null) {
                //不是ping状态时才更新
                if (!ConnectManager.getInstance().isPinging()) {
                    synchronized (servers) {
                        servers.clear();
                        // Adds the lists' own elements, so PingTask updates the same ServerBean
                        // objects that later go to ConnectManager.
                        servers.addAll(response.getServers());
                    }

                    synchronized (vipServers) {
                        vipServers.clear();
                        if (response.getVipServerList() != null && !response.getVipServerList().isEmpty()) {
                            vipServers.addAll(response.getVipServerList());
                        }
                    }

                    startPing();
                } else {
                    Logger.d("pinging, abandon this ping");
                }
            } else {
                stopLoadService();
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopLoadService();
        }
    }


    /**
     * Pings one server, trying again while the measured time is 1000 or more, for at most 3
     * attempts. Example: 1200, 1100, then 800 stops after the third try at 800; three slow results
     * keep the last one. An exception ends the retries, but the timestamp and progress message are
     * still produced.
     */
    private class PingTask implements Runnable {
        private ServerBean server;

        @Override
        public void run() {
            int count = 0;
            try {
                while (count < 3) {//ping值不理想时最多重试3次
                    Pinger.pingServer(server);
                    if (server.getPingTime() >= 1000L) {
                        count++;
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                //ping失败时忽略，直接记录时间
            } finally {
                server.setPingTimestamp(System.currentTimeMillis());
            }
            // Sent after the finally block, so progress counts every task that ran, even one that
            // failed. Late messages after finishPing push pingProgress past pingCount and never
            // trigger it again.
            handler.sendEmptyMessage(0);
        }

        public PingTask(ServerBean server) {
            this.server = server;
        }
    }

    private void stopLoadService() {
        // Passing true also removes the notification posted in onStartCommand.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Records the load as local with cost "-1", then applies the cached body without saving it
     * again. Because needSaveCache is false, the source label passed here is not stored. An empty
     * cache fails to decrypt or parse, and applyCachedResponse then stops the service.
     */
    private void onLoadTimeout() {
        String localData;
        Logger.d("tackle load timeout....load from local");
        localData = PrefStore.getInstance().getString("pref_encode_server_response_key_6");
        try {
            PrefStore.getInstance().putString("load_source", "data_load_from_local");
            PrefStore.getInstance().putLong("load_time", System.currentTimeMillis());
            PrefStore.getInstance().putString("load_cost_time", "-1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        applyResponse(localData, false, "data_load_from_local");
    }

    /**
     * The cache counts as valid only when a save time exists (not -1), the stored body is
     * non-empty, and its age from getTimeSpanByNow is below 3600000.
     */
    private boolean isCacheValid() {
        long cacheTime = PrefStore.getInstance().getLong("pref_encode_response_cache_time_key_6");
        String localData = PrefStore.getInstance().getString("pref_encode_server_response_key_6");
        long cacheAge = TimeUtils.getTimeSpanByNow(cacheTime, 1);
        Logger.d("cacheTime = " + TimeUtils.formatMillis(cacheTime) + " cachedTime = " + cacheAge);
        //Not cache time out
        if (cacheTime != -1 && !TextUtils.isEmpty(localData) && cacheAge < 3600000L) {
            Logger.d("cache server data valid");
            return true;
        } else {
            Logger.d("cache server data expired");
            return false;
        }
    }

    private void refreshFromNetwork() {
        loadFromNetwork();
    }

    /**
     * Uses the network only when the cache fails isCacheValid; otherwise the cached servers are
     * pinged directly.
     */
    private void refreshWithCache() {
        if (!isCacheValid()) {
            //cache is expired. we will load server data from network
            loadFromNetwork();
        } else {
            useCachedData();
        }
    }

    private void useCachedData() {
        Logger.d("select best server from the cache data");
        applyCachedResponse();
    }

    /**
     * Sends the request only when the app's channel appears in the comma-separated
     * enabledChannels; a channel listed twice sends it twice. onError only logs, so a failed
     * request is covered by the 10 s timeout. onSuccess is ignored once another reply has been
     * applied.
     */
    private void requestUrl(final String url) {

        String digest = ChannelUtils.getChannel(Utils.getApp());
        String[] channels = AdManager.getInstance().enabledChannels.split(",");
        for (String channel : channels) {
            if (channel.equals(digest)) {
                Logger.d("url = " + url);
                HttpClient.get(url, new HttpClient.HttpCallback() {
                    @Override
                    public void onError(String message) {
                        long loadTime = System.currentTimeMillis() - loadStartTime;
                        double consume = loadTime / 1000d;
                        String loadTimeStr = consume + "s";
                        Logger.i(url + " load consume time = " + loadTimeStr + " " + message);
                    }

                    @Override
                    public void onSuccess(String content) {
                        long end = System.currentTimeMillis();
                        long loadTime = end - loadStartTime;
                        double consume = loadTime / 1000d;
                        String loadTimeStr = consume + "s";
                        Logger.i(url + " load comsume time = " + loadTimeStr);
                        try {
                            if (!responseApplied) {
                                PrefStore.getInstance().putLong("load_time", end);
                                PrefStore.getInstance().putString("load_cost_time", loadTimeStr);
                                //优先使用响应快的网络连接数据
                                applyResponse(content, true, null);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the stored load and ping statistics and marks loading. It resets responseApplied and
     * the start time before both requests go out, so the faster endpoint wins in applyResponse.
     * Both URLs are filled in with the region code through String.format.
     */
    private void loadFromNetwork() {
        notifyLoadStart();
        PrefStore.getInstance().remove("load_source");
        PrefStore.getInstance().remove("load_time");
        PrefStore.getInstance().remove("load_cost_time");
        PrefStore.getInstance().remove("ping_cost_time");

        PrefStore.getInstance().remove("load_github_logs");
        PrefStore.getInstance().remove("load_api_logs");
        PrefStore.getInstance().remove("load_firebase_logs");
        ConnectManager.getInstance().setLoading(true);
        Logger.d("cache expired，load from network cpu_count = " + cpuCount);
        responseApplied = false;
        loadStartTime = System.currentTimeMillis();
        String country = ConnectManager.getInstance().getRegionCode();
        // A URL that does not decode reads "null": its request fails and the timeout falls back.
        primaryUrl = String.format(Locale.ENGLISH, String.valueOf(DesCipher.decryptString("1sX2tp8mIaLapLQYE+9I0lDfNFtQwAfOl4nTEdvXLym7jhZzHy4IX8Ke4XdK+vr3G1jTbpWw5V0RisFfvaqEQC1ipPPPS/1C2vVYavLIN1E=")), country);
        requestUrl(primaryUrl);
        //For backup url request
        backupUrl = String.format(Locale.ENGLISH, String.valueOf(DesCipher.decryptString("18y20+mGn2kAQDeqi7eJm+roF/Sm+SJx37rjvBAuHsF6z19dnJxHr0QREb6kV5Etcd5XPO6KewXO1CmbU3tyfFR/55bBlj+YLjLhEsXNiRZZ343ARf6gZA==")), country);
        requestUrl(backupUrl);
        //The response need to get in a limit time, and not effect the normal ping action
        handler.sendEmptyMessageDelayed(1, 500L);
    }

    /**
     * Listeners are called on the caller's thread while the list lock is held.
     */
    private void notifyConfigLoaded() {
        synchronized (listeners) {
            for (DataLoadListener l : listeners) {
                l.onConfigLoaded();
            }
        }
    }

    private void notifyLoadStart() {
        synchronized (listeners) {
            for (DataLoadListener l : listeners) {
                l.onLoadStart();
            }
        }
    }

    /**
     * Each listener is removed right after its onPingFinished call, so a listener hears one
     * finished round and must be added again for the next one. The other notify methods keep
     * listeners in place.
     */
    private void notifyPingFinished() {
        synchronized (listeners) {
            for (Iterator<DataLoadListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                DataLoadListener l = iterator.next();
                l.onPingFinished();
                iterator.remove();
            }
        }
    }

    private void notifyPingStart() {
        synchronized (listeners) {
            for (DataLoadListener l : listeners) {
                l.onPingStart();
            }
        }
    }

    /**
     * A null intent stops the service at once. An unknown action does nothing, and the service
     * stays in the foreground.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            stopLoadService();
        } else {
            String action = intent.getAction();
            if ("easyvpn.free.vpn.unblock.proxy.action.refresh_data_use_cache".equals(action)) {
                refreshWithCache();
            } else if ("easyvpn.free.vpn.unblock.proxy.action.refresh_data".equals(action)) {
                refreshFromNetwork();
            }
        }
    }

    /**
     * Claims responseApplied before parsing, so a body that fails to decrypt or parse still shuts
     * out the other source. Nothing happens when the app's channel is not in enabledChannels. The
     * server lists always come from the cache through applyCachedResponse. A good network reply is
     * saved first and then read back; a broken one leaves the earlier cache in use.
     */
    private void applyResponse(String content, boolean needSaveCache, String dataSource) {

        String digest = ChannelUtils.getChannel(Utils.getApp());
        Logger.d("digest = " + digest);
        String[] channels = AdManager.getInstance().enabledChannels.split(",");

        for (String channel : channels) {
            if (channel.equals(digest)) {
                // Also stops a second matching channel entry from applying the same body twice.
                if (responseApplied) {
                    return;
                } else {
                    responseApplied = true;
                }
                InitResponse response;
                try {
                    String data = DesCipher.decryptString(content);
                    Logger.e(data);
                    response = JSON.parseObject(data, InitResponse.class);

                    //Save the global configs
                    ConnectManager.getInstance().saveMsgInterval(response.getMsgInterval());
                    ConnectManager.getInstance().saveSmartProxy(response.getSmartProxy());
                    ConnectManager.getInstance().saveTcpPorts(response.getTcpPorts());//tcp端口
                    ConnectManager.getInstance().saveUdpPorts(response.getUdpPorts());//保存udp端口
                    ConnectManager.getInstance().setDefaultServerMap(response.getDefaultServers());
                    ConnectManager.getInstance().setAutoModeMap(response.getAutoModeMap());

                    ConnectManager.getInstance().setLoading(false);
                    AppConfig.setMinVersion(response.getMinVersion());

                    //Save the ads configs
                    Logger.d("server setLocation = " + response.getAdLocation());
                    AppConfig.setAdLocation(response.getAdLocation());
                    AdManager.getInstance().setContentAdsConfig(response.getContentAdsConfig());
                    AdManager.getInstance().saveFamilyAdsConfig(response.getFamilyAdsConfig());
                    // Stored only once the response parsed, so a broken body keeps the cache.
                    if (needSaveCache) {
                        PrefStore.getInstance().putString("pref_encode_server_response_key_6", content);
                        PrefStore.getInstance().putLong("pref_encode_response_cache_time_key_6", System.currentTimeMillis());
                        PrefStore.getInstance().putString("pref_current_config_load_source_key_6", dataSource);
                    }
                    notifyConfigLoaded();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs whether or not parsing succeeded, so pinging goes ahead with whatever the
                // cache holds.
                applyCachedResponse();
            }
        }

    }

    //ping结束，选出最优服务器
    private void finishPing() {
        // finishPing can be reached from both the last progress message and the 15 s timeout; the
        // pinging flag makes the second call return.
        if (!ConnectManager.getInstance().isPinging()) {//已经完成ping后，不再进入（为finishPing 的重复调用做处理）
            return;
        }
        long duration = System.currentTimeMillis() - pingStartTime;
        final double seconds = duration / 1000d;
        final String secondStr = seconds + "s";
        Logger.d("consume time = " + secondStr + "  pingCount = " + pingCount + " pingProgress = " + pingProgress);
        PrefStore.getInstance().putString("ping_cost_time", secondStr);
        if (pingExecutor != null) {
            // Interrupts pings still running. Servers already measured keep their times for the
            // selection below.
            pingExecutor.shutdownNow();
        }

        try {
            synchronized (servers) {
                ConnectManager.getInstance().setServerList(servers);
            }

            synchronized (vipServers) {
                ConnectManager.getInstance().setVipServerList(vipServers);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        //Select the smart server
        try {
            // Each selection has its own try, so a failure with regular servers still lets the VIP
            // server be chosen.
            selectBestServer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Select the smart pro server
        try {
            selectBestVipServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is cleared only after both selections, so a refill during selection is still
        // abandoned. Listeners, the event bus and shutdown follow in that order.
        ConnectManager.getInstance().setPinging(false);
        notifyPingFinished();
        EventBus.getDefault().post(new PingFinishedEvent());
        stopLoadService();
    }

    //每个服务器ping的时候更新当前的进度
    private void onPingProgress() {
        // Called on the Handler's thread for each finished task; the round ends when every counted
        // server has reported.
        pingProgress++;
        if (pingProgress == pingCount) {
            finishPing();
        }

    }

    //选择ping值最好的普通服务器
    public void selectBestServer() {
        // Sorts a copy by ping time, lowest first. The fastest server is saved when it is under
        // 1000 or when autoSelectServer is off. Example: times 300, 80 and 1500 save the 80
        // server; all at or above 1000 with auto-select on keep the current server. ignoreRegion
        // runs whenever the list is non-empty.
        if (servers != null && !servers.isEmpty()) {
            List<ServerBean> scores = new ArrayList<>();
            scores.addAll(servers);
            Collections.sort(scores, new Comparator<ServerBean>() {

                @Override
                public int compare(ServerBean lhs, ServerBean rhs) {
                    // A negative value puts lhs first, so the lowest ping time ends up at index 0.
                    return (int) (lhs.getPingTime() - rhs.getPingTime());
                }
            });
            if (scores.size() > 0) {
                ServerBean server = scores.get(0);
                if (server.getPingTime() < 1000L || !ConnectManager.getInstance().autoSelectServer()) {
                    //according other rules, not select default servers
                    ConnectManager.getInstance().saveCurrentServer(server);
                } else {
                    //according default rules, select default server
                    Logger.d("according default rules, select default server");
                }
            }
            ConnectManager.getInstance().ignoreRegion("auto_select_server");
        }

    }

    //选择ping值最好的vip服务器
    public void selectBestVipServer() {
        // Same rule as selectBestServer, using the VIP list and selectVipServer, and saving
        // through saveVipCurrentServer.
        if (vipServers != null && !vipServers.isEmpty()) {
            List<ServerBean> scores = new ArrayList<>();
            scores.addAll(vipServers);
            Collections.sort(scores, new Comparator<ServerBean>() {

                @Override
                public int compare(ServerBean lhs, ServerBean rhs) {
                    return (int) (lhs.getPingTime() - rhs.getPingTime());
                }
            });
            if (scores.size() > 0) {
                ServerBean server = scores.get(0);
                if (server.getPingTime() < 1000L || !ConnectManager.getInstance().selectVipServer()) {
                    ConnectManager.getInstance().saveVipCurrentServer(server);
                } else {
                    Logger.d("according default rules, select default vip server");
                }
            }
            ConnectManager.getInstance().ignoreRegion("auto_select_server");
        }
    }

    /**
     * Guarded by its own lock in the add and notify methods.
     */
    private final List<DataLoadListener> listeners = new ArrayList<>();

    /**
     * Callbacks run on whatever thread calls the matching notify method.
     */
    public static interface DataLoadListener {
        void onLoadStart();

        void onConfigLoaded();

        void onPingStart();

        void onPingFinished();
    }

    /**
     * Null is ignored, but the same listener added twice is called twice.
     */
    public void addListener(DataLoadListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Returns this service instance for clients bound in the same process.
     */
    public class LocalBinder extends Binder {
        public LoadDataService getService() {
            return LoadDataService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posted on every start, before handleIntent, so the foreground requirement of
        // startForegroundService is met even when the intent is null and the service stops at
        // once.
        Notification notification = NotificationHelper.buildActionNotification(this, getString(R.string.update_servers_config), ActionUtils.buildAction(".MAIN"));
        startForeground(49999, notification);

        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }


}
