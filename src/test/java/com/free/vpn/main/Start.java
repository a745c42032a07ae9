/*
 * Shared base for the screen tests: it resets the process around each test through Host and offers
 * static helpers that the tests chain. launch builds SplashActivity and idles, started and last
 * drain the application's record of started activities, and follow turns the newest one into a
 * running activity. home chains these through the privacy screen, while serversLoaded and closeAd
 * play the server load and a user closing an ad. Because started consumes the queue, every read
 * leaves it empty for the next one, and the tests rely on that order.
 */
package com.free.vpn.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.free.allconnect.ConnectManager;
import com.free.allconnect.bean.InitResponse;
import com.free.allconnect.event.PingFinishedEvent;
import com.free.vpn.Host;
import com.free.vpn.secure.proxy.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;


/**
 * Base of the screen tests: a fresh process per test, the launcher's path to home, screen changes.
 * Robolectric keeps static singletons between tests but gives each a new Application: the app's
 * start runs again on new singletons, then the host binds the services. Flags load offline.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Start {
    @Before
    public void freshProcess() throws Exception {
        // JUnit 4 runs a superclass's @Before methods before the subclass's, so every subclass
        // setup already sees the fresh process.
        Host.freshProcess();
    }

    /** Leaves no state behind for the next test class. */
    @After
    public void endProcess() {
        Host.dropSingletons();
    }

    /** Launches the app as the launcher does and lets it run two seconds. */
    public static ActivityController<SplashActivity> launch() {
        // setup runs create, start, resume and visible, so the splash's launch logic has begun
        // before the idle.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Host.idle(2);
        return splash;
    }

    /** The activities started since the last call, newest first. */
    public static List<Intent> started() {
        List<Intent> all = new ArrayList<>();
        // Each call removes the intent it returns, so the loop ends with the queue empty and an
        // immediate second call gives an empty list.
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            all.add(i);
        }
        return all;
    }

    /** The activity started last since the last call, null when none. */
    public static Intent last() {
        List<Intent> all = started();
        // Only index 0 is kept; any other starts since the previous read are dropped with the
        // drained queue.
        return all.isEmpty() ? null : all.get(0);
    }

    /** Opens the activity started last, as Android would, and destroys {@code from} if it finished. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(ActivityController<?> from) throws Exception {
        Intent next = last();
        // The class comes from the intent's component, so next must be an explicit intent; a null
        // from last() fails here. The cast is unchecked, so a T that does not match the started
        // class fails only where the caller uses the activity.
        ActivityController<T> to = Robolectric.buildActivity(
                (Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
        // The old screen is destroyed only if it finished, as Android would do; a screen still
        // open is left in its current state.
        if (from.get().isFinishing()) {
            from.pause().stop().destroy();
        }
        return to;
    }

    /** First run: splash, privacy screen, Agree, home. */
    public static ActivityController<MainActivity> home() throws Exception {
        ActivityController<Activity> privacy = follow(launch());
        privacy.get().findViewById(R.id.btnAgree).performClick();
        ActivityController<MainActivity> home = follow(privacy);
        // The idle lets home's queued start-up work run, and the started() call then drains
        // whatever home started, so callers begin with an empty queue.
        Host.idle(1);
        started();
        return home;
    }

    /**
     * What LoadDataService gives when its load and ping end, which the signature gate prevents under
     * Robolectric: the stored config's servers, the best ones picked, loading off, PingFinishedEvent.
     */
    public static void serversLoaded() {
        // Servers come from the config the app cached at start. Lists are set first and loading
        // turned off, then the picks are made, and only then is the event posted, so listeners see
        // finished state.
        ConnectManager cm = ConnectManager.getInstance();
        InitResponse config = cm.getCachedInitResponse();
        cm.setServerList(config.getServers());
        cm.setVipServerList(config.getVipServerList());
        cm.setLoading(false);
        cm.autoSelectServer();
        cm.selectVipServer();
        EventBus.getDefault().post(new PingFinishedEvent());
        Host.idle(1);
    }

    /** Closes a full-screen ad as its user would: its close button, then the ad screen ends. */
    public static void closeAd(ActivityController<?> ad) {
        ArrayList<View> close = new ArrayList<>();
        // The close control is found by its content description "Close" anywhere in the ad's
        // window; get(0) throws if there is none.
        ad.get().getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        // The click only asks the ad screen to end, so the controller destroys it; the idle then
        // lets the app's reaction to the closed ad run, such as starting home.
        ad.pause().stop().destroy();
        Host.idle(1);
    }
}
