/*
 * Drives the menu screen under Robolectric: each test reaches home through Start's first-run path,
 * taps home's menu button and builds the menu from the intent that tap started. tap clicks one
 * menu view and returns the newest intent started since the previous read, so each assertion sees
 * only that button's result, and screen reduces it to the target class name. The entries are
 * checked in one pass, with the close button last because it finishes the menu. The help test
 * opens HelpActivity the same way and compares its text view with the help.txt asset.
 */
package com.free.vpn.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.free.base.appmanager.AppsManagerActivity;
import com.free.base.rate.dialog.RateDialogFragment;
import com.free.base.settings.AboutUsActivity;
import com.free.vpn.Host;
import com.free.vpn.iap.IapAccountActivity;
import com.free.vpn.iap.IapActivity;
import com.free.vpn.secure.proxy.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The menu, opened from home's menu button, and the help screen it opens. */
public class MenuActivityTest extends Start {
    /**
     * Set anew before every test to the activity the menu button started, already set up by
     * follow.
     */
    private ActivityController<MenuActivity> menu;

    @Before
    public void openMenuFromHome() throws Exception {
        ActivityController<MainActivity> home = home();
        home.get().findViewById(R.id.btnMenu).performClick();
        menu = follow(home);
    }

    /**
     * last drains the application's queue of started activities, so each tap's result is read
     * alone; when a button starts nothing it returns null and the callers fail on it.
     */
    private Intent tap(int button) {
        menu.get().findViewById(button).performClick();
        return last();
    }

    private String screen(int button) {
        return tap(button).getComponent().getClassName();
    }

    @Test
    public void eachEntryOpensWhatItNames() {
        assertEquals(IapAccountActivity.class.getName(), screen(R.id.btnAccount));
        Intent premium = tap(R.id.btnPremium);
        assertEquals(IapActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals("billing_iap_page_enter_from_menu", premium.getStringExtra("key_from"));
        // Share's started intent carries the ACTION_SEND intent in its EXTRA_INTENT extra, as a
        // chooser intent does, so the action is read from the inner intent.
        assertEquals(Intent.ACTION_SEND, tap(R.id.btnShare).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        assertEquals(AppsManagerActivity.class.getName(), screen(R.id.btnProxy));
        // The proxy entry is started for a result; its request code is read from the menu
        // activity's own record of for-result starts, which the drained application queue does not
        // affect.
        assertEquals(4000, shadowOf(menu.get()).getNextStartedActivityForResult().requestCode);
        Intent mail = tap(R.id.btnFeedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(version 1.0)"));
        assertEquals(menu.get().getString(R.string.privacy_policy_url), tap(R.id.btnPrivacyPolicy).getDataString());
        assertEquals(AboutUsActivity.class.getName(), screen(R.id.btnAbout));
        assertEquals(HelpActivity.class.getName(), screen(R.id.btnHelp));
        // The rate dialog is looked up only after Host.idle(1), so the click need not add the
        // fragment at once.
        tap(R.id.btnRate);
        Host.idle(1);
        assertNotNull(menu.get().getSupportFragmentManager().findFragmentByTag(RateDialogFragment.TAG));
        // Close comes last because it finishes the menu, after which no other entry can be tapped.
        tap(R.id.btnClose);
        assertTrue(menu.get().isFinishing());
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        menu.get().findViewById(R.id.btnHelp).performClick();
        // The explicit type argument is needed because the chained get() gives follow no target
        // type to infer HelpActivity from.
        HelpActivity help = Start.<HelpActivity>follow(menu).get();
        try (InputStream in = help.getAssets().open("help.txt")) {
            String expected = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Guards against an empty or wrong asset, which would let the equality below pass
            // against an empty view.
            assertTrue(expected.startsWith("How to use"));
            assertEquals(expected, ((TextView) help.findViewById(R.id.tvHelpContent)).getText().toString());
        }
        help.findViewById(R.id.btnClose).performClick();
        assertTrue(help.isFinishing());
    }
}
