/*
 * Drives AdManager as the app does: initialisation from a bundled or encrypted JSON config, place
 * gating, asynchronous loading into a per-place cache, expiry, failure reporting, and the ad
 * service. Each test first calls fresh() to drop shared singletons and re-initialise. Loads finish
 * on the main looper, so every step that starts one is followed by idle() before its results are
 * checked. Listener callbacks are recorded as strings by recorder(), and bus events by Events.
 * fresh, idle and recorder are package-visible so that AdViewsTest reuses them.
 */
package com.free.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.free.ads.bean.AdObject;
import com.free.ads.config.AdConfig;
import com.free.ads.config.AdPlaceBean;
import com.free.ads.event.LoadAdConfigFinished;
import com.free.ads.event.LoadAdsFailedEvent;
import com.free.ads.event.LoadAdsSuccessEvent;
import com.free.ads.listener.AdLoadListener;
import com.free.ads.service.AdIntentService;
import com.free.ads.utils.ChannelUtils;
import com.free.allconnect.ConnectManager;
import com.free.base.helper.util.NetworkUtils;
import com.free.base.helper.util.PrefStore;
import com.free.base.utils.DesCipher;
import com.free.vpn.Host;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The ads layer through AdManager as the app joins it: config, loading, the gate, AdIntentService.
 * com.free.ads is instrumented so that its System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.free.ads")
public class AdManagerTest {

    /** vpn_qidong off; vpn_conn's only ad unit is empty; vpn_msg's first unit is empty, its second fills. */
    static final String TEST_CONFIG = "{\"ads\":["
            + "{\"adPlaceID\":\"vpn_qidong\",\"adStatus\":0,\"cacheMode\":1,\"priorMode\":1,\"adSources\":[{\"adPlaceID\":\"u1\",\"adType\":\"interstitial\"}]},"
            + "{\"adPlaceID\":\"vpn_conn\",\"adStatus\":1,\"cacheMode\":1,\"priorMode\":1,\"adSources\":[{\"adPlaceID\":\"\",\"adType\":\"interstitial\"}]},"
            + "{\"adPlaceID\":\"vpn_msg\",\"adStatus\":1,\"cacheMode\":1,\"priorMode\":1,\"adSources\":["
            + "{\"adPlaceID\":\"\",\"adType\":\"native\"},{\"adPlaceID\":\"u2\",\"adType\":\"interstitial\"}]}]}";

    /**
     * AdManager and PrefStore are process singletons that outlive the test's Application: both are
     * dropped and AdManager is initialised as App.onCreate does, with the default config or {@code json}.
     */
    static AdManager fresh(String json) {
        // Without this, the cache, loading flags and preferences left by the previous test would
        // leak into this one.
        Host.dropSingletons();
        Application app = RuntimeEnvironment.getApplication();
        // With null the bundled default config is used. Otherwise the JSON is encrypted with
        // DesCipher first, because init takes the encoded form.
        AdManager.getInstance().init(false, json == null ? AdConfig.getDefault() : DesCipher.encryptString(json), 0,
                ContextCompat.getColor(app, com.free.vpn.secure.proxy.R.color.bg_connect_item_color));
        return AdManager.getInstance();
    }

    static void idle() {
        // Runs every task queued on the main looper, which is where loaders deliver their results
        // and where the bus posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each callback becomes one string in call order, e.g. "start" then "loaded u2", so a whole
     * sequence can be checked with a single equality.
     */
    static AdLoadListener recorder(final List<String> log) {
        return new AdLoadListener() {
            @Override
            public void onLoadStart() {
                log.add("start");
            }

            @Override
            public void onLoadFailed(int errorCode) {
                log.add("failed " + errorCode);
            }

            @Override
            public void onAdLoaded(AdObject adObject) {
                log.add("loaded " + adObject.getAdSourcesBean().getAdPlaceID());
            }
        };
    }

    public static class Events {
        final List<String> got = new ArrayList<>();

        @Subscribe
        public void on(LoadAdsSuccessEvent e) {
            got.add("ok " + e.getAdPlaceId());
        }

        @Subscribe
        public void on(LoadAdsFailedEvent e) {
            got.add("failed " + e.getAdPlaceId());
        }

        @Subscribe
        public void on(LoadAdConfigFinished e) {
            got.add("config");
        }
    }

    /**
     * Registers on the default bus, so the subscriber sees events posted by any AdManager
     * instance.
     */
    static Events events() {
        Events ev = new Events();
        EventBus.getDefault().register(ev);
        return ev;
    }

    @Test
    public void configGivesPlaces_offPlaceAndVipShowNothing() {
        AdManager am = fresh(null);
        List<String> ids = new ArrayList<>();
        for (AdPlaceBean p : am.getAdsConfig().getAds()) {
            ids.add(p.getAdPlaceID());
            // Every place in the bundled config is switched on for a normal user.
            assertTrue(p.getAdPlaceID(), am.isPlaceEnabled(p.getAdPlaceID()));
        }
        assertEquals(Arrays.asList("vpn_qidong", "vpn_conn", "vpn_msg", "vpn_shouye2", "vpn_close"), ids);
        assertFalse(am.isPlaceEnabled("no_such_place"));

        // A VIP user (what a purchase stores): no place is on, nothing loads or shows.
        List<String> log = new ArrayList<>();
        // With VIP saved, every place is off. The listener is told at once with code -100, and
        // loadAllVpnAds starts no loader.
        ConnectManager.getInstance().saveVip(true);
        am.getAdAsync("vpn_conn", recorder(log));
        am.loadAllVpnAds();
        idle();
        assertEquals(Collections.singletonList("failed -100"), log);
        assertNull(am.getCachedAd("vpn_conn"));
        assertFalse(am.isAdPlaceLoadingById("vpn_conn"));
        ConnectManager.getInstance().saveVip(false);
        // A static switch that turns every place off, independent of VIP and of the config.
        AdManager.setShowAds(false);
        assertFalse(am.isPlaceEnabled("vpn_conn"));
        AdManager.setShowAds(true);
        assertTrue(am.isPlaceEnabled("vpn_conn"));

        // A place switched off in the config.
        am = fresh(TEST_CONFIG);
        log.clear();
        // vpn_qidong has adStatus 0 in TEST_CONFIG, so it takes the same -100 path as a VIP user.
        am.getAdAsync("vpn_qidong", recorder(log));
        am.loadAdByPlaceId("vpn_qidong");
        idle();
        assertEquals(Collections.singletonList("failed -100"), log);
        assertNull(am.getCachedAd("vpn_qidong"));
        assertFalse(am.showAd("vpn_qidong"));
    }

    @Test
    public void loadCachesAdPickedBySelector_andExpiredAdIsDropped() {
        AdManager am = fresh(null);
        Events ev = events();
        am.loadAdByPlaceId("vpn_conn");
        // The loading flag is set synchronously, before idle(). That is why the second call on the
        // next line adds no loader.
        assertTrue(am.isAdPlaceLoadingById("vpn_conn"));
        am.loadAdByPlaceId("vpn_conn"); // still loading: no second loader
        idle();
        assertFalse(am.isAdPlaceLoadingById("vpn_conn"));
        AdObject first = am.getCachedAd("vpn_conn");
        assertNotNull(first);
        assertTrue(am.isAdAvailableInCache("vpn_conn"));
        assertEquals(Collections.singletonList("ok vpn_conn"), ev.got);
        am.loadAdByPlaceId("vpn_conn"); // cached: nothing more loads
        idle();
        assertEquals(1, ev.got.size());

        // A second ad for the place (as a view's own loader caches it): AdSelector keeps the oldest first.
        new AdLoader(RuntimeEnvironment.getApplication(), am.getAdPlaceBean("vpn_conn")).load();
        idle();
        assertSame(first, am.getCachedAd("vpn_conn"));

        // Shows the lifetime is one hour: at 59 minutes the ad is kept, at 61 minutes it is gone.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        assertSame(first, am.getCachedAd("vpn_conn"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2)); // an hour after caching: expired
        assertNull(am.getCachedAd("vpn_conn"));
        assertFalse(am.isAdAvailableInCache("vpn_conn"));
        am.loadAdByPlaceId("vpn_conn"); // drops the expired ads and loads afresh
        idle();
        AdObject fresh = am.getCachedAd("vpn_conn");
        assertNotNull(fresh);
        assertNotSame(first, fresh);
    }

    @Test
    public void failedLoadReachesListenerAndPostsFailedEvent_nextSourceIsTried() {
        // vpn_conn's only source has an empty unit id, so the load fails. The listener gets code 1
        // and the bus gets a failed event.
        AdManager am = fresh(TEST_CONFIG);
        Events ev = events();
        List<String> log = new ArrayList<>();
        am.getAdAsync("vpn_conn", recorder(log));
        idle();
        assertEquals(Arrays.asList("start", "failed 1"), log); // the stand-in's invalid-request code
        assertEquals(Collections.singletonList("failed vpn_conn"), ev.got);
        assertFalse(am.isAdPlaceLoadingById("vpn_conn"));
        assertNull(am.getCachedAd("vpn_conn"));

        log.clear();
        ev.got.clear();
        // vpn_msg's first source fails and its second loads. The log holds one "start" and no
        // failure, so a failed source that has a fallback is not reported.
        am.getAdAsync("vpn_msg", recorder(log));
        idle();
        assertEquals(Arrays.asList("start", "loaded u2"), log);
        assertEquals(Collections.singletonList("ok vpn_msg"), ev.got);
        assertNotNull(am.getCachedAd("vpn_msg"));
    }

    @Test
    public void signatureGate_digestOfCertificate_gatedPathsDoNothing() {
        Application app = RuntimeEnvironment.getApplication();
        AdManager am = fresh(null);
        // The channel is the uppercase hex MD5 of the app's signing certificate. It is compared
        // below with the channel AdManager expects.
        String digest = ChannelUtils.getChannel(app);
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", digest); // MD5 of no bytes: no signature here
        assertNotEquals(am.enabledChannels, digest);

        // A config stored as the service stores a fetched one is not read behind the gate.
        assertTrue(am.isPlaceEnabled("vpn_qidong"));
        PrefStore.getInstance().putString("key_ads_config_encode_6", DesCipher.encryptString(TEST_CONFIG));
        // The stored config is ignored, since vpn_qidong stays on although TEST_CONFIG turns it
        // off.
        am.loadEncodedConfig();
        assertTrue(am.isPlaceEnabled("vpn_qidong"));

        // Drains every start queued so far, so the assertion below sees only what startAdService
        // queues.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop what the start queued
        }
        // Behind the gate it queues no service start at all.
        am.startAdService();
        assertNull(shadowOf(app).getNextStartedService());

        // With a signing certificate the channel is its MD5 ("abc" here).
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Replaces the package's signatures in the shadow package manager, so the next getChannel
        // call hashes these bytes.
        info.signatures = new Signature[]{new Signature("616263")};
        assertEquals("900150983CD24FB0D6963F7D28E17F72", ChannelUtils.getChannel(app));
    }

    @Test
    public void adServiceRoundStopsWhenHiddenUrlDoesNotDecode() {
        AdManager am = fresh(null);
        Events ev = events();
        // A refresh round runs only with a network, so the connected state is confirmed first.
        assertTrue(NetworkUtils.isConnected());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AdIntentService.class)
                .setAction("com.free.ads.service.action.refresh_data");
        // Builds the service directly and delivers the refresh action by hand, instead of waiting
        // for a queued start.
        AdIntentService service = Robolectric.buildService(AdIntentService.class, start).create().startCommand(0, 1).get();
        idle();
        ShadowService shadow = shadowOf(service);
        // The round ends by stopping itself and leaving the foreground. It posts no config event.
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());
        assertTrue(ev.got.isEmpty());
        assertEquals(5, am.getAdsConfig().getAds().size()); // the bundled config stays
    }
}
