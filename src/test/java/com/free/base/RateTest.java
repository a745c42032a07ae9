/*
 * Covers the rate flow through RateDialogFragment, RateFragment and Connectivity.handleHighRating.
 * RateHost and TargetFragment log listener calls into lists that the tests compare as strings.
 * Stars are tapped with real touch events at computed positions. addHandler registers activities
 * with VIEW filters so Robolectric, with checkActivities on, can resolve store and web intents. A
 * high rating goes to the store and may show RateToast after a delay; a low rating opens a
 * feedback mail chooser. The store path falls back from the Play Store app, to any market handler,
 * to the web page.
 */
package com.free.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.free.base.rate.Connectivity;
import com.free.base.rate.dialog.RateDialogFragment;
import com.free.base.rate.fragment.RateFragment;
import com.free.base.rate.toast.RateToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job "rate the app": dialog, fragment and toast; high rating to the store, low to feedback. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {
    /**
     * The package name that every store intent must carry in its details query.
     */
    static final String PKG = "com.free.vpn.secure.proxy";
    /**
     * The Play Store component; the dialog test expects the store intent aimed at it explicitly
     * once it is registered.
     */
    static final ComponentName PLAY = new ComponentName("com.android.vending",
            "com.google.android.finsky.activities.MainActivity");

    /** A screen that hosts the rate views as BaseConnectActivity/MenuActivity do and listens to them. */
    public static class RateHost extends AppCompatActivity implements RateDialogFragment.Listener {
        /**
         * Calls in order, compared as text such as "[shown, rated 5]".
         */
        final List<String> events = new ArrayList<>();

        @Override
        protected void onCreate(Bundle b) {
            // The theme is set before super.onCreate so the activity starts on the app's AppCompat
            // theme, which AppCompat requires.
            setTheme(R.style.AppTheme);
            super.onCreate(b);
        }

        @Override public void onRated(int rating) { events.add("rated " + rating); }
        @Override public void onShown() { events.add("shown"); }
        @Override public void onCancelled() { events.add("cancelled"); }
    }

    /** The dismiss path goes to the target fragment when there is one. */
    public static class TargetFragment extends Fragment implements RateDialogFragment.Listener {
        /**
         * This gets calls only when passed to the dialog as its target; the host's list must then
         * stay empty.
         */
        final List<String> events = new ArrayList<>();
        @Override public void onRated(int rating) { events.add("rated " + rating); }
        @Override public void onShown() { events.add("shown"); }
        @Override public void onCancelled() { events.add("cancelled"); }
    }

    static void idle() {
        // Runs every main-looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the given star, as a finger would do it. */
    static void tapStar(RatingBar bar, int star) {
        // A width of zero means no layout has happened, and every tap would land at the same x.
        assertTrue("rating bar laid out", bar.getWidth() > 0);
        int inner = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // The point sits 30% of a star's width before that star's right edge. For example, with
        // width 500, no padding and 5 stars, star 2 gives 500*1.7/5 = 170, inside its 100..200
        // span.
        float x = bar.getPaddingLeft() + inner * (star - 0.3f) / bar.getNumStars();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 40 ms apart, make a tap; the bar takes its rating
        // from the x of the touch.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the rating change posted, such as starting an activity or dismissing the
        // dialog.
        idle();
    }

    static void addHandler(ComponentName c, String scheme) {
        // Robolectric resolves an intent only to activities registered with its package manager.
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        spm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the scheme is matched, so any VIEW URI with that scheme resolves to this activity.
        f.addDataScheme(scheme);
        try {
            spm.addIntentFilterForActivity(c, f);
        } catch (Exception e) {
            // The checked exception the shadow declares is wrapped, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void dialogHighRatingOpensPlayStoreAndShowsToast() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checks on, a startActivity that nothing resolves throws, which is what
        // makes the fallbacks matter.
        shadowOf(app).checkActivities(true);
        addHandler(PLAY, "market");
        RateHost host = Robolectric.buildActivity(RateHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(RateDialogFragment.newInstance(true), RateDialogFragment.TAG).commitAllowingStateLoss();
        // The transaction was committed without waiting, so this idle runs it and shows the
        // dialog.
        idle();

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enjoying Free VPN? Rate us 5 stars!",
                ((TextView) dialog.findViewById(R.id.rate_star_title_text)).getText().toString());
        RatingBar bar = dialog.findViewById(R.id.rate_bar);
        assertEquals(5, bar.getNumStars());
        // No target fragment was given, so onShown reached the host activity as the listener.
        assertEquals("[shown]", host.events.toString());

        // Five stars is the high-rating path to the store.
        tapStar(bar, 5);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(PLAY, store.getComponent());
        assertEquals("market://details?id=" + PKG, store.getDataString());
        // Choosing a rating dismisses the dialog without a cancel event.
        assertEquals("[shown, rated 5]", host.events.toString()); // a choice is not a cancel
        assertFalse(dialog.isShowing());

        // Moving 1300 ms on lets the toast, which is posted after the store opens, appear.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertTrue(ShadowToast.getLatestToast() instanceof RateToast);
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void dialogDismissTellsTargetFragment() {
        RateHost host = Robolectric.buildActivity(RateHost.class).setup().get();
        TargetFragment target = new TargetFragment();
        // commitNow makes sure the target is already added before the dialog is created with it as
        // its target.
        host.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        host.getSupportFragmentManager().beginTransaction()
                .add(RateDialogFragment.newInstance(target, false), RateDialogFragment.TAG).commitAllowingStateLoss();
        idle();

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The dismiss button is the cancel path, not a rating.
        dialog.findViewById(R.id.btnDismiss).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("[shown, cancelled]", target.events.toString());
        // With a target set, the host activity hears nothing.
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void fragmentLowRatingSendsFeedbackThenLeaves() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<RateHost> c = Robolectric.buildActivity(RateHost.class).setup();
        RateHost host = c.get();
        List<String> events = new ArrayList<>();
        RateFragment fragment = RateFragment.newInstance(0);
        fragment.setCallback(new RateFragment.Callback() {
            @Override public void onRated(int rating) { events.add("rated " + rating); }
            @Override public void onShown() { events.add("shown"); }
        });
        // The fragment replaces the activity's content; the commit is queued and run by the idle
        // below.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        idle();

        View root = fragment.getView();
        assertEquals("Enjoying Free VPN? Rate us 5 stars!",
                ((TextView) root.findViewById(R.id.rate_star_title_text)).getText().toString());
        // Two stars is the low-rating path to feedback.
        tapStar(root.findViewById(R.id.rate_bar), 2);
        assertEquals("[shown, rated 2]", events.toString());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent it wraps in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Free VPN feedback"));

        c.pause().resume(); // back from the mail app: the card goes away
        idle();
        // After the resume that follows the feedback launch, the fragment removes itself.
        assertFalse(fragment.isAdded());
    }

    @Test
    public void storeFallsBackToMarketThenWeb() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        RateHost host = Robolectric.buildActivity(RateHost.class).setup().get();

        // Only an https browser is registered here; there is no Play Store and no market handler,
        // so the web page is the only choice.
        addHandler(new ComponentName("com.example.browser", "com.example.browser.Browser"), "https");
        Connectivity.handleHighRating(host); // no Play Store, no market app: the web page
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + PKG, web.getDataString());
        // Exactly one intent was started, so the earlier targets were not attempted with
        // startActivity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once a market handler is added, the market scheme wins over the web page.
        addHandler(new ComponentName("com.example.market", "com.example.market.Store"), "market");
        Connectivity.handleHighRating(host);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + PKG, market.getDataString());
        // The intent has no component, unlike the Play Store case, so any market handler can take
        // it.
        assertNull(market.getComponent());
        // The same 1300 ms as the dialog test, so a toast would have appeared by now.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertNull(ShadowToast.getLatestToast()); // the tip toast only follows the Play Store app
    }
}
