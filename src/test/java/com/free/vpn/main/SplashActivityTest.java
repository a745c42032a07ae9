/*
 * Follows the launcher route from SplashActivity through first-run privacy consent to home, and a
 * later launch that goes through the launcher ad instead. Each step reads what was started with
 * Start's helpers, which drain the application's started-activity queue, so onlyStarted sees
 * exactly the intents since the previous read and demands a single one. Consent is read back from
 * AppManager and the subscription from SubscriptionUtils. Start gives each test a fresh process,
 * so the first launch in every test is a first run.
 */
package com.free.vpn.main;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.free.base.AppManager;
import com.free.vpn.iap.SubscriptionUtils;
import com.free.vpn.secure.proxy.R;
import com.google.android.gms.ads.AdActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The launcher path: splash, privacy consent, launcher ad, home. */
public class SplashActivityTest extends Start {
    /**
     * Fails unless exactly one activity was started since the last read, then returns its class
     * name.
     */
    private static String onlyStarted() {
        List<Intent> started = started();
        assertEquals(1, started.size());
        return started.get(0).getComponent().getClassName();
    }

    @Test
    public void firstRunAsksPrivacyOnceThenTheLauncherAdLeadsHome() throws Exception {
        ActivityController<SplashActivity> splash = launch();
        assertTrue(splash.get().isFinishing());
        // The finished splash is destroyed by hand, since the controller does not run that part of
        // the lifecycle on its own.
        splash.pause().stop().destroy();
        assertEquals(PrivacyPolicyActivity.class.getName(), onlyStarted());

        ActivityController<Activity> privacy = follow(launch());
        privacy.get().findViewById(R.id.btnAgree).performClick();
        assertTrue(privacy.get().isFinishing());
        ActivityController<MainActivity> firstHome = follow(privacy);
        assertTrue(AppManager.isPrivacyAgreed());
        firstHome.pause().stop().destroy();

        // The second launch, with consent stored, opens the launcher ad rather than the privacy
        // screen.
        ActivityController<Activity> ad = follow(launch());
        assertEquals(AdActivity.class, ad.get().getClass());
        closeAd(ad);
        // Closing the ad is what starts home, marked as coming from the ad close.
        Intent home = last();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("key_start_from_ads_close", home.getStringExtra("key_start_from"));
        // A new home skips its foreground check: no second splash, so no second launcher ad.
        Robolectric.buildActivity(MainActivity.class, home).setup();
        assertTrue(started().isEmpty());
    }

    @Test
    public void disagreeLeavesAndThePolicyLinkOpens() throws Exception {
        ActivityController<Activity> privacy = follow(launch());
        privacy.get().findViewById(R.id.tvTermsTips).performClick();
        Intent link = last();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(privacy.get().getString(R.string.privacy_policy_url), link.getDataString());

        privacy.get().findViewById(R.id.btnDisagree).performClick();
        assertTrue(privacy.get().isFinishing());
        // Disagree starts nothing and stores no consent, so the next launch asks again.
        assertTrue(started().isEmpty());
        assertFalse(AppManager.isPrivacyAgreed());
        launch();
        assertEquals(PrivacyPolicyActivity.class.getName(), onlyStarted());
    }

    @Test
    public void aSubscriberSkipsTheLauncherAd() throws Exception {
        // Recorded before home() so the subscription is already owned when home's billing start
        // queries purchases.
        BillingProcessor.recordPurchaseForTest("subs.month12");
        MainActivity home = home().get();
        // Home's billing start stored the subscription: premium marked, no promotion banner.
        assertTrue(SubscriptionUtils.isVipValid());
        assertTrue(home.findViewById(R.id.btnPremium).isSelected());
        assertEquals(View.GONE, home.findViewById(R.id.iapPromotionView).getVisibility());
        // With a valid subscription the splash goes straight to home, with no ad in between.
        launch();
        assertEquals(MainActivity.class.getName(), onlyStarted());
    }
}
