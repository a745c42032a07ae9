/*
 * Tests the account screen reached from home's menu. openAccount walks from home through the menu
 * button to the account button, following each activity started. When a SKU is given, it is
 * recorded after home has already started billing. The free case checks the labels and that both
 * the start-up restore and the restore button report nothing owned. The monthly case checks the
 * premium label and an end date one month on.
 */
package com.free.vpn.iap;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.free.vpn.Host;
import com.free.vpn.main.MainActivity;
import com.free.vpn.main.MenuActivity;
import com.free.vpn.main.Start;
import com.free.vpn.secure.proxy.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The account screen, opened from home's menu. */
public class IapAccountActivityTest extends Start {
    private IapAccountActivity account;

    /** {@code ownedSku}, when given, is bought after home's billing start, so it is not stored as VIP yet. */
    private void openAccount(String ownedSku) throws Exception {
        // Home starts first so billing's start-up check finds nothing; only the account screen
        // sees the purchase.
        ActivityController<MainActivity> home = home();
        if (ownedSku != null) {
            BillingProcessor.recordPurchaseForTest(ownedSku);
        }
        home.get().findViewById(R.id.btnMenu).performClick();
        // follow turns what home started into the menu's controller; the account screen is reached
        // the same way.
        ActivityController<MenuActivity> menu = follow(home);
        menu.get().findViewById(R.id.btnAccount).performClick();
        account = Start.<IapAccountActivity>follow(menu).get();
        // Two idle rounds let the account screen's billing answers arrive and update its text.
        Host.idle(2);
    }

    private String text(int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }

    @Test
    public void freeWithNoExpiryAndRestoreFindsNothing() throws Exception {
        openAccount(null);
        assertEquals(account.getString(R.string.account_type_free), text(R.id.account_text));
        assertEquals(account.getString(R.string.vpnmain_no_expiry), text(R.id.valid_text));
        // Billing's start restores, then the restore button does: nothing owned either time.
        assertEquals(1, ShadowToast.shownToastCount());
        account.findViewById(R.id.valid_cta_text).performClick();
        // The tap adds a second toast carrying the not-found message.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(account.getString(R.string.iap_purchased_subs_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMonthlySubscriberSeesPremiumUntilAMonthOn() throws Exception {
        // Taken before opening; Calendar.add clamps the day, so the 31th followed by a 30-day
        // month gives the 30th.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        openAccount("subs.month01");
        assertEquals(account.getString(R.string.account_type_premium), text(R.id.account_text));
        // The screen shows the end date as month-day-year.
        assertEquals(new SimpleDateFormat("MM-dd-yyyy").format(end.getTime()), text(R.id.valid_text));
    }
}
