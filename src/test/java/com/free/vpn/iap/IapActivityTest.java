/*
 * Tests the paywall opened from home's premium button. openFromHome waits until the plans appear.
 * The tests check the store prices and the figures derived from them, and that choosing the month
 * card changes the trial terms. They check that trial, premium and restore all end without a
 * subscription. Leaving must show an exit offer whose countdown ends at local midnight and whose
 * exit button closes the paywall.
 */
package com.free.vpn.iap;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import com.free.vpn.Host;
import com.free.vpn.main.MainActivity;
import com.free.vpn.main.Start;
import com.free.vpn.secure.proxy.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The paywall, opened from home's premium button; the billing stand-in answers unpaid. */
public class IapActivityTest extends Start {
    /**
     * Trial text for the year plan; that plan is chosen by default and the exit offer repeats it.
     */
    private static final String YEARLY_TRIAL = "7 days free, then $69.99 per year. Cancel any time.";
    private IapActivity paywall;

    @Before
    public void openFromHome() throws Exception {
        ActivityController<MainActivity> home = home();
        home.get().findViewById(R.id.btnPremium).performClick();
        paywall = Start.<IapActivity>follow(home).get();
        // The plans are listed on a worker thread, then shown on the main thread.
        for (int i = 0; i < 200 && text(R.id.iapSkuItemYear, R.id.tvTotalPrice).isEmpty(); i++) {
            Thread.sleep(10);
            // Delivers results posted from the worker thread to the main looper.
            ShadowLooper.idleMainLooper();
        }
    }

    private String text(int card, int id) {
        return ((TextView) paywall.findViewById(card).findViewById(id)).getText().toString();
    }

    private String trialTips() {
        return ((TextView) paywall.findViewById(R.id.tvStartFreeTrialTips)).getText().toString();
    }

    @Test
    public void plansWithTheStorePrices() {
        assertEquals("$11.99", text(R.id.iapSkuItemMonth, R.id.tvTotalPrice));
        assertEquals("$69.99", text(R.id.iapSkuItemYear, R.id.tvTotalPrice));
        // Paying by month costs 12 × 11.99 = 143.88 a year; 69.99 / 143.88 ≈ 0.486, so the year
        // plan saves about 51%.
        assertEquals("Save 51%", text(R.id.iapSkuItemYear, R.id.tvDiscount));
        // 69.99 / 12 = 5.8325, shown rounded to $5.83.
        assertEquals("$5.83 / month", text(R.id.iapSkuItemYear, R.id.tvUnitPrice));
        assertEquals(YEARLY_TRIAL, trialTips());
        // The inactive month card becomes the chosen plan.
        IapSkuItemMonth month = paywall.findViewById(R.id.iapSkuItemMonth);
        // The year card starts active; clicking the month card must switch both cards.
        month.performClick();
        assertTrue(month.isItemActive());
        assertFalse(((IapSkuItemYear) paywall.findViewById(R.id.iapSkuItemYear)).isItemActive());
        assertEquals("3 days free, then $11.99 per month. Cancel any time.", trialTips());
    }

    @Test
    public void trialAndPremiumPurchasesEndUnpaid() {
        for (int button : new int[] {R.id.btnStartFreeTrial, R.id.btnGetPremium}) {
            // Reset so the latest toast comes from this button only.
            ShadowToast.reset();
            paywall.findViewById(button).performClick();
            // One idle round lets the purchase result reach the main thread.
            Host.idle(1);
            assertEquals(paywall.getString(R.string.iap_pay_failed), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(SubscriptionUtils.isVipValid());
        // A failed payment keeps the paywall open.
        assertFalse(paywall.isFinishing());
    }

    @Test
    public void restoreFindsNothingOwned() {
        paywall.findViewById(R.id.btnRestorePurchase).performClick();
        assertEquals(paywall.getString(R.string.iap_purchased_subs_not_found), ShadowToast.getTextOfLatestToast());
        // The restore button stays visible, since nothing was restored.
        assertTrue(paywall.findViewById(R.id.btnRestorePurchase).isShown());
        assertFalse(SubscriptionUtils.isVipValid());
    }

    @Test
    public void leavingShowsTheExitOfferCountingDownToMidnight() {
        // Going back shows the offer instead of closing at once.
        paywall.onBackPressed();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof DiscountDialog);
        assertEquals(YEARLY_TRIAL, ((TextView) offer.findViewById(R.id.tvStartFreeTrialTips)).getText().toString());
        Calendar now = Calendar.getInstance();
        // Seconds left today; at 22:30:15 this is 86400 - 79200 - 1800 - 15 = 5385.
        long toMidnight = 24 * 3600 - now.get(Calendar.HOUR_OF_DAY) * 3600 - now.get(Calendar.MINUTE) * 60
                - now.get(Calendar.SECOND);
        long shown = seconds(offer);
        // Five seconds of slack covers the time between the dialog starting its countdown and this
        // reading.
        assertTrue(shown + " vs " + toMidnight, Math.abs(shown - toMidnight) <= 5);
        Host.idle(2);
        // Expects each Host.idle round to take the countdown down by one second.
        assertEquals(shown - 2, seconds(offer));
        offer.findViewById(R.id.btnExit).performClick();
        assertFalse(offer.isShowing());
        Host.idle(1);
        // The paywall finishes only after the idle that follows the offer's exit.
        assertTrue(paywall.isFinishing());
    }

    private static long seconds(Dialog offer) {
        // Parses "HH:MM:SS"; "05:29:45" gives 5·3600 + 29·60 + 45 = 19785.
        String[] hms = ((TextView) offer.findViewById(R.id.countdownView)).getText().toString().split(":");
        return Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
    }
}
