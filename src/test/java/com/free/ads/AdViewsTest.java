/*
 * Drives the ad views end to end: the interstitial screen with its close callback,
 * NativeAdFragment in a host activity, and the two exit native views. The tests share
 * AdManagerTest's fresh() and idle() so they start from a clean AdManager with the bundled config.
 * Ads are preloaded into the place cache, then shown. Each show takes the ad out of the cache and
 * raises the per-place show count.
 */
package com.free.ads;

import static com.free.ads.AdManagerTest.fresh;
import static com.free.ads.AdManagerTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.free.ads.bean.AdObject;
import com.free.ads.fragment.ExitNativeAdView;
import com.free.ads.fragment.ExitNativeNoLoadAdView;
import com.free.ads.fragment.NativeAdFragment;
import com.free.ads.listener.AdClickListener;
import com.free.vpn.dialog.DisconnectDialog;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Showing ads: the close interstitial, NativeAdFragment and the two exit native views. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.free.ads")
public class AdViewsTest {

    /** The headline of the native ad rendered in {@code root}, or null when none is. */
    private static String headline(View root) {
        // Returns null in three cases: the container is missing, it is empty, or its first child
        // is not a UnifiedNativeAdView. Any of these means no native ad was rendered.
        FrameLayout container = root.findViewById(R.id.ad_native_container);
        if (container == null || container.getChildCount() == 0 || !(container.getChildAt(0) instanceof UnifiedNativeAdView)) {
            return null;
        }
        return ((TextView) container.getChildAt(0).findViewById(R.id.ad_headline)).getText().toString();
    }

    private static FragmentActivity host() {
        // A bare FragmentActivity, given a single FrameLayout as its content.
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(a);
        // The fragment transaction finds its container by id, so the frame needs a real id.
        content.setId(View.generateViewId());
        a.setContentView(content);
        return a;
    }

    @Test
    public void interstitialShowsAndCloseCallbackFires_thenPlaceIsRefilled() {
        AdManager am = fresh(null);
        am.loadAdByPlaceId("vpn_conn");
        idle();
        AdObject ad = am.getCachedAd("vpn_conn");
        final List<String> calls = new ArrayList<>();
        // Showing succeeds only because the ad was cached by the load above.
        assertTrue(am.showAdWithCallback("vpn_conn", new AdClickListener() {
            @Override
            public void onAdClicked() {
                calls.add("clicked");
            }

            @Override
            public void onAdClosed() {
                calls.add("closed");
            }
        }));
        assertEquals(1, AdManager.getAdPlaceShowCount("vpn_conn"));
        // The shown ad has left the cache and no reload has run yet, so a second show finds
        // nothing.
        assertFalse(am.showAd("vpn_conn")); // an ad is shown once

        // The interstitial opens as a started activity, which the test then builds itself.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<AdActivity> adScreen = Robolectric.buildActivity(AdActivity.class, shown).setup();
        ArrayList<View> close = new ArrayList<>();
        // Finds the close control by its content description, the way a user would reach it.
        adScreen.get().getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        assertTrue(adScreen.get().isFinishing());
        // The close callback is checked only after the ad screen has been paused, stopped and
        // destroyed.
        adScreen.pause().stop().destroy();
        assertEquals(Collections.singletonList("closed"), calls);

        // Closing the ad queues a fresh load for the place, and this idle runs it.
        idle(); // the closed ad left the cache, which is refilled
        AdObject next = am.getCachedAd("vpn_conn");
        assertNotNull(next);
        assertNotSame(ad, next);
    }

    @Test
    public void nativeAdFragmentFillsItsContainer() {
        AdManager am = fresh(null);
        FragmentActivity a = host();
        // The place id and the number passed here are the fragment's arguments.
        NativeAdFragment fragment = NativeAdFragment.newInstance("vpn_shouye2", 12); // as MainActivity adds it
        a.getSupportFragmentManager().beginTransaction()
                .replace(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getId(), fragment).commitNow();
        // The fragment refreshes after a delay once it resumes. 300 ms of looper time lets that
        // refresh run before the load is idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the refresh after resume
        idle();
        assertEquals("Test Ad", headline(fragment.getView()));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.ad_root_view).getVisibility());
        // Rendering into the container counts as one show of the place.
        assertEquals(1, AdManager.getAdPlaceShowCount("vpn_shouye2"));
        assertFalse(am.isAdPlaceLoadingById("vpn_shouye2"));
    }

    @Test
    public void exitNativeViewsShowCachedNativeAd() {
        AdManager am = fresh(null);
        FragmentActivity a = host();
        // The cache is filled first, because the disconnect dialog's view only shows an ad that is
        // already cached.
        am.loadAdByPlaceId("vpn_close");
        idle();
        assertNotNull(am.getCachedAd("vpn_close"));

        // The disconnect dialog holds an ExitNativeNoLoadAdView: it shows the cached ad.
        DisconnectDialog dialog = new DisconnectDialog(a, "Disconnect?");
        dialog.show();
        idle();
        ExitNativeNoLoadAdView noLoad = dialog.findViewById(com.free.vpn.secure.proxy.R.id.bigNativeAdView);
        assertTrue(noLoad.isAdShown());
        assertEquals("Test Ad", headline(noLoad));
        // Showing takes the ad out of the cache.
        assertNull(am.getCachedAd("vpn_close"));
        dialog.dismiss();

        // With no cached ad it shows nothing and loads nothing.
        DisconnectDialog empty = new DisconnectDialog(a, "Disconnect?");
        empty.show();
        idle();
        // The second dialog finds the cache empty and renders nothing. It also starts no load, so
        // the cache stays empty.
        assertNull(headline(empty.findViewById(com.free.vpn.secure.proxy.R.id.bigNativeAdView)));
        assertNull(am.getCachedAd("vpn_close"));
        empty.dismiss();

        am.loadAdByPlaceId("vpn_close");
        idle();
        ExitNativeAdView exit = new ExitNativeAdView(a);
        ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).addView(exit);
        idle();
        assertEquals("Test Ad", headline(exit));
        assertEquals(View.VISIBLE, exit.getVisibility());
        assertNull(am.getCachedAd("vpn_close"));
        // Two shows in total: one from the dialog's view and one from this view.
        assertEquals(2, AdManager.getAdPlaceShowCount("vpn_close"));
    }
}
