package com.free.vpn.main;

import android.app.Activity;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.free.ads.AdManager;
import com.free.allconnect.ConnectManager;
import com.free.base.AppLifecycle;
import com.free.base.helper.util.PrefStore;
import com.free.vpn.Host;
import com.free.vpn.secure.proxy.R;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;

import de.blinkt.openvpn.core.VpnStatus;

/** The screen tests' way in: a fresh process, then the launcher's path to home. */
public final class Start {
    private Start() {
    }

    /**
     * Robolectric keeps static singletons between tests, while each test has a new Application: the
     * singletons are dropped and the app's own start runs again on new ones, then the host binds the
     * services. Flags load through an offline Picasso, so no test reaches the network.
     */
    public static void freshProcess() throws Exception {
        ReflectionHelpers.setStaticField(PrefStore.class, "instance", null);
        ReflectionHelpers.setStaticField(ConnectManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(AppLifecycle.class, "startedCount", 0);
        ((List<?>) ReflectionHelpers.getStaticField(VpnStatus.class, "stateListeners")).clear();
        BillingProcessor.clearPurchasesForTest();
        ReflectionHelpers.setStaticField(Picasso.class, "singleton",
                new Picasso.Builder(RuntimeEnvironment.getApplication()).downloader(new Downloader() {
                    @Override
                    public okhttp3.Response load(okhttp3.Request request) throws IOException {
                        throw new IOException("offline");
                    }

                    @Override
                    public void shutdown() {
                    }
                }).build());
        RuntimeEnvironment.getApplication().onCreate();
        Host.bindServices();
    }

    /** Launches the app as the launcher does and lets it run for two seconds. */
    public static ActivityController<SplashActivity> launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Host.idle(2);
        return splash;
    }

    /**
     * Opens the activity that {@code from} started last, as Android would, and destroys {@code from}
     * if it finished; null when nothing was started.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(ActivityController<?> from) {
        Intent next = Shadows.shadowOf(from.get()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<T> c = (Class<T>) Class.forName(next.getComponent().getClassName());
            ActivityController<T> to = Robolectric.buildActivity(c, next).setup();
            if (from.get().isFinishing()) {
                from.pause().stop().destroy();
            }
            return to;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** First run: the splash, the privacy screen, Agree, and home. */
    public static ActivityController<MainActivity> home() {
        ActivityController<Activity> privacy = follow(launch());
        privacy.get().findViewById(R.id.btnAgree).performClick();
        ActivityController<MainActivity> home = follow(privacy);
        Host.idle(1);
        return home;
    }
}
