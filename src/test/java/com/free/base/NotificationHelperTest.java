/*
 * Checks the connection notification that NotificationHelper posts from a NotificationBaseParam.
 * The title holds the country and the time elapsed since AppManager's connect time, the text comes
 * from the extra, and the ongoing flag is set. cancelNotification removes it. The tests also check
 * the title when no connect time is set, and TimeFormatter's duration rule. Each test starts from
 * dropped singletons and a cleared store, without freshProcess's services.
 */
package com.free.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.free.base.bean.NotificationBaseParam;
import com.free.base.utils.NotificationHelper;
import com.free.base.utils.TimeFormatter;
import com.free.vpn.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job "connection notification", and the stored-state and elapsed-time rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Before
    public void freshStore() {
        // Only the singletons and preferences are reset; no App.onCreate or service runs, and the
        // helper is called directly.
        Host.dropSingletons();
    }

    /**
     * Returns what notifyNetworkSpeed posted under id 199; the shadow returns null if nothing was
     * posted under that id.
     */
    private static Notification post(NotificationBaseParam param) {
        NotificationHelper.notifyNetworkSpeed(param);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(199);
    }

    @Test
    public void connectedNotificationShowsCountryAndTime() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationBaseParam param = new NotificationBaseParam(app); // as AllStateService builds it
        param.updateParams("DE", "Germany");
        param.setExtra("Up 1.0 KB  Down 2.0 KB");
        // With the connect time 65 s back, the elapsed time at posting is 65 s, formatted as
        // 01:05.
        AppManager.getInstance().setConnectTime(System.currentTimeMillis() - 65_000L); // connected 65 s ago

        Notification n = post(param);
        String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        // The pattern allows 05 to 07 seconds for time passing before the post; two spaces
        // separate the country from the time.
        assertTrue(title, title.matches("Connected to Germany  01:0[5-7]"));
        assertEquals("Up 1.0 KB  Down 2.0 KB", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The connection notification is ongoing, so the user cannot swipe it away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        NotificationHelper.cancelNotification(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the cancel, the manager holds no notifications at all.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void beforeAnyConnectionTheTitleShowsOnlyTheCountry() {
        NotificationBaseParam param = new NotificationBaseParam(RuntimeEnvironment.getApplication());
        param.updateParams("FR", "France");
        // The store was cleared and no connect time was set, so the title ends at the country
        // name.
        assertEquals("Connected to France",
                post(param).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void durationFormatRule() {
        // 59 gives 00:59. 3599 is 59 min 59 s, giving 59:59. 3725 is 1 h 2 min 5 s, giving
        // 01:02:05, so hours appear only from one hour up.
        assertEquals("00:59", TimeFormatter.formatDuration(59));
        assertEquals("59:59", TimeFormatter.formatDuration(3599));
        assertEquals("01:02:05", TimeFormatter.formatDuration(3725));
    }
}
