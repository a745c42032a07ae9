/*
 * Robolectric tests of the application start. freshInstall clears the singletons that outlive a
 * test, so that App.onCreate runs as it would on a new install. The one test checks what that
 * start leaves behind: a single logger adapter, the country code read from a stored IP lookup,
 * analytics, ads settings, and the bundled server config copied into preferences. A second
 * onCreate then shows that the copy is written only when nothing is stored yet. Other test classes
 * call freshInstall().onCreate() before they build any activity.
 */
package com.free.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.core.content.ContextCompat;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.free.ads.AdManager;
import com.free.allconnect.ConnectManager;
import com.free.base.AppManager;
import com.free.base.helper.util.PrefStore;
import com.free.base.helper.util.Utils;
import com.free.base.utils.AssetUtils;
import com.free.vpn.Host;
import com.free.vpn.secure.proxy.R;
import com.orhanobut.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Preference key for the stored server config; the test compares it with the bundled "server"
     * asset and later overwrites it.
     */
    private static final String STORED_CONFIG = "pref_encode_server_response_key_6";

    /**
     * The manifest's App as a new install in a new process: Robolectric gives each test a new App
     * and empty preferences, but the app's singletons outlive a test, so they are dropped here.
     * The caller then runs App.onCreate on them.
     */
    public static App freshInstall() {
        // The cast succeeds only when the manifest names App as the application class.
        App app = (App) RuntimeEnvironment.getApplication();
        // Must run before onCreate, or singletons from an earlier test would keep their state into
        // this start.
        Host.dropSingletons();
        return app;
    }

    @Test
    public void startUpInitialisesEverythingAndStoresTheBundledConfigOnce() {
        // Confirms that Utils' application holder is Robolectric's application before anything is
        // reset.
        assertSame(RuntimeEnvironment.getApplication(), Utils.getApp());
        App app = freshInstall();
        // An IP lookup stored by an earlier run: AppManager's start reads it back.
        PrefStore.getInstance().putString("key_app_ip_info", "{\"country\":\"de\"}");

        // With nothing stored under STORED_CONFIG, this start writes the bundled config; the
        // stored IP is read here too.
        app.onCreate();

        // Reads Logger's private printer by reflection; exactly one adapter shows the start added
        // its adapter once.
        List<?> adapters = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(Logger.class, "printer"), "logAdapters");
        assertEquals(1, adapters.size());
        assertTrue(adapters.get(0) instanceof AppCallback);
        // The stored lowercase "de" comes back upper-cased as "DE".
        assertEquals("DE", AppManager.getCountryCode());
        // A recorded status from logEvent shows the analytics agent was initialised by onCreate.
        assertEquals(FlurryEventRecordStatus.kFlurryEventRecorded, FlurryAgent.logEvent("probe"));
        assertNotNull(AdManager.getInstance().getAdsConfig());
        // The ad background colour set by the start must equal the app's color resource.
        assertEquals(ContextCompat.getColor(app, R.color.bg_connect_item_color), AdManager.getInstance().getAdBgColor());
        assertFalse(AdManager.getInstance().isDebugMode());
        // On a first start the stored config is the bundled asset, unchanged.
        assertEquals(AssetUtils.readAsset("server"), PrefStore.getInstance().getString(STORED_CONFIG));
        // The cached init response comes from that config, so it must hold at least one server.
        assertFalse(ConnectManager.getInstance().getCachedInitResponse().getServers().isEmpty());

        // A later refresh stores a newer config; the next start keeps it.
        PrefStore.getInstance().putString(STORED_CONFIG, "newer");
        // A second start in the same process must not overwrite the stored value with the asset
        // again.
        app.onCreate();
        assertEquals("newer", PrefStore.getInstance().getString(STORED_CONFIG));
    }
}
