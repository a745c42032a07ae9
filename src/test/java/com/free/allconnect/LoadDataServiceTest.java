/*
 * Tests LoadDataService's refresh from the cached server config, and PingManager on its own. setUp
 * gives each test a fresh process and registers the test on the new default EventBus, so onEvent
 * counts PingFinishedEvent posts. The tests start the service through its static starter and then
 * call Host.runStartedServices, because Robolectric only queues the start command. A fresh cache
 * time leads to pinging and a choice of best servers. A cached response with no server list ends
 * the service. With no cache time, the network path runs and falls back once its timeout expires.
 */
package com.free.allconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.PingFinishedEvent;
import com.free.allconnect.ping.PingManager;
import com.free.allconnect.service.AllStateService;
import com.free.allconnect.service.LoadDataService;
import com.free.base.helper.util.PrefStore;
import com.free.base.utils.DesCipher;
import com.free.vpn.Host;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Pinging runs `ping` through `sh`: without it every server gets 1000 ms (no answer), with it the measured time. */
@RunWith(RobolectricTestRunner.class)
public class LoadDataServiceTest {
    /**
     * Incremented by EventBus delivery and polled by Sandbox.await; any value above zero counts as
     * done.
     */
    private int pingsFinished;
    private ConnectManager cm;
    private PrefStore prefs;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        cm = ConnectManager.getInstance();
        prefs = PrefStore.getInstance();
        // Without this registration onEvent never runs, and the first test's 10 s wait fails.
        EventBus.getDefault().register(this);   // Host.freshProcess drops the bus of the last test
    }

    @Subscribe
    public void onEvent(PingFinishedEvent event) {
        pingsFinished++;
    }

    @Test
    public void validCacheIsPingedAndBestServersChosen() throws Exception {
        // Stamping the cache time with the current time makes the stored response count as fresh,
        // so the service reads it instead of loading over the network.
        prefs.putLong("pref_encode_response_cache_time_key_6", System.currentTimeMillis());
        LoadDataService.startRefreshFromCache(RuntimeEnvironment.getApplication());
        // This runs onStartCommand on the service instance Host registered; until then the start
        // intent only sits in Robolectric's queue.
        Host.runStartedServices();
        // Pinging is already true when the start command returns, so the pings finish later, off
        // this thread.
        assertTrue(cm.isPinging());   // pinging
        assertTrue(Sandbox.await(10, () -> pingsFinished > 0));

        assertFalse(cm.isPinging());
        // The cached response yields four servers. Each must carry a ping timestamp and a time of
        // at most 1000 ms, the no-answer value.
        assertEquals(4, cm.getServerList().size());
        for (ServerBean s : cm.getServerList()) {
            assertTrue(s.getPingTimestamp() > 0 && s.getPingTime() <= 1000);
        }
        // The chosen current server and the chosen VIP server must both come from their pinged
        // lists.
        assertTrue(cm.getServerList().contains(cm.getCurrentServer()));
        assertTrue(cm.getVipServerList().contains(cm.getVipCurrentServer()));
        // The state service put the chosen server's country on its notification.
        assertEquals(cm.getCurrentServer().getCountry(), Host.service(AllStateService.class).notificationParam.getCountryCode());
        // The service must have ended itself through stopSelf once the choice was made.
        assertTrue(shadowOf(Host.service(LoadDataService.class)).isStoppedBySelf());
    }

    @Test
    public void cacheWithoutServerListEndsTheService() throws Exception {
        // An empty JSON object, encrypted the same way the service stores it: it decrypts fine but
        // holds no server list.
        prefs.putString("pref_encode_server_response_key_6", DesCipher.encryptString("{}"));
        prefs.putLong("pref_encode_response_cache_time_key_6", System.currentTimeMillis());
        LoadDataService.startRefreshFromCache(RuntimeEnvironment.getApplication());
        Host.runStartedServices();
        // With nothing to ping, pinging never starts, and the service still stops itself.
        assertFalse(cm.isPinging());
        assertTrue(shadowOf(Host.service(LoadDataService.class)).isStoppedBySelf());
    }

    @Test
    public void expiredCacheLoadsFromNetworkAndTimesOutToStoredConfig() throws Exception {
        // Read before the start, so the last check can show that the fallback left the stored
        // response unchanged.
        String stored = prefs.getString("pref_encode_server_response_key_6");
        LoadDataService.startRefreshFromCache(RuntimeEnvironment.getApplication());
        Host.runStartedServices();
        // No cache time was written after the store was cleared, so the cache counts as expired
        // and loading begins.
        assertTrue(cm.isLoading());   // loading
        // load_source stays empty until one of the load paths completes.
        assertEquals("", prefs.getString("load_source"));
        // The hidden URLs stay undecoded and no request passes the gate: the 10 s timeout (real clock) falls back.
        assertTrue(Sandbox.await(12, () -> !prefs.getString("load_source").isEmpty()));
        assertEquals("data_load_from_local", prefs.getString("load_source"));
        // The local fallback records a cost of -1 instead of a measured time.
        assertEquals("-1", prefs.getString("load_cost_time"));
        // Applying the stored config is behind the gate too: nothing applied, nothing pinged.
        assertTrue(cm.isLoading());
        assertFalse(cm.isPinging());
        assertEquals(0, pingsFinished);
        assertEquals(stored, prefs.getString("pref_encode_server_response_key_6"));
    }

    @Test
    public void pingManagerReportsLowestPingServer() throws Exception {   // a country's servers, as the server list pings them
        // These are the same server objects that PingManager updates, so the loop below reads the
        // measured values.
        List<ServerBean> servers = cm.getCachedInitResponse().getServers();
        // Array slots let the anonymous listener hand results to the lambda and the asserts. The
        // second slot only marks that onStarted ran; the first holds the reported server.
        ServerBean[] best = new ServerBean[2];
        PingManager ping = new PingManager(servers);
        ping.setListener(new PingManager.PingListener() {
            @Override
            public void onStarted() {
                best[1] = servers.get(0);
            }

            @Override
            public void onServerResult(ServerBean server) {
                best[0] = server;
            }
        });
        ping.start();
        // onStarted must already have run inside start, because this check follows it with no
        // wait.
        assertNotNull(best[1]);   // started
        assertTrue(Sandbox.await(10, () -> best[0] != null));
        for (ServerBean s : servers) {
            // Every server must be pinged, and the reported one must have the lowest time; the <=
            // allows ties.
            assertTrue(s.getPingTimestamp() > 0 && best[0].getPingTime() <= s.getPingTime());
        }
    }
}
