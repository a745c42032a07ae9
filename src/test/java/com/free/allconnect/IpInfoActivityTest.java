/*
 * Drives IpInfoActivity under Robolectric against IpLookupServer, which Host.bindServices starts
 * on a local port and makes Java's HTTP proxy. Each test starts from a fresh process in setUp,
 * opens the screen from a plain caller activity through open, and then polls its text views with
 * Sandbox.await, because the lookups finish off the main thread. One test checks the filled
 * fields, the map page loaded into the WebView and a refresh from the menu. The other stops the
 * server so that both lookups fail and the error string appears.
 */
package com.free.allconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.free.allconnect.location.IpInfoActivity;
import com.free.vpn.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ipstub.IpLookupServer;

/** The two lookups reach the IP lookup stand-in on this machine (Host set http.proxyHost): it answers for 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class IpInfoActivityTest {
    /**
     * Set by open and read by text, so open must run before any text call.
     */
    private IpInfoActivity screen;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    @Test
    public void showsAddressPlaceAndMap() throws Exception {
        open();
        // An empty IP field means no reply has been applied yet; the wait polls for up to 5 s of
        // real time.
        assertTrue(Sandbox.await(5, () -> text(R.id.tvIP).length() > 0));
        assertEquals("127.0.0.1", text(R.id.tvIP));
        assertEquals("Mountain View", text(R.id.tvCity));
        assertEquals("California", text(R.id.tvRegion));
        assertEquals("United States", text(R.id.tvCountry));
        assertEquals("37.4056", text(R.id.tvLat));
        assertEquals("-122.0775", text(R.id.tvLng));
        assertEquals("https://www.google.com/maps/@?api=1&map_action=map&center=37.4056,-122.0775&zoom=12",
                shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());

        // Refresh looks the address up again and fills the screen anew.
        ((TextView) screen.findViewById(R.id.tvCity)).setText("");
        // The city was cleared just before this click, so the wait below can only pass if a second
        // lookup wrote it again.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(Sandbox.await(5, () -> text(R.id.tvCity).length() > 0));
        assertEquals("Mountain View", text(R.id.tvCity));
    }

    @Test
    public void bothLookupsFailingShowsError() throws Exception {
        // It is stopped before open, so the screen's very first lookups already find nothing
        // listening on the proxy port.
        IpLookupServer.stop();   // the proxy port is closed now; the next Host.bindServices starts it again
        open();
        String failed = screen.getString(R.string.ip_info_load_failed);
        // A failure shows the load-failed string in the IP field, and the city field is left
        // empty.
        assertTrue(Sandbox.await(5, () -> text(R.id.tvIP).equals(failed)));
        assertEquals("", text(R.id.tvCity));
    }

    private void open() {
        // Robolectric records on the caller the intent that startWithCloseAd sends, and
        // Host.follow builds the new activity from that recorded intent.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();   // the caller (home, report)
        IpInfoActivity.startWithCloseAd(home, false);
        screen = (IpInfoActivity) Host.follow(home);
    }

    /**
     * This throws ClassCastException if the id does not belong to a TextView.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
