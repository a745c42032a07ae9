/*
 * Supplies the part of Android that Robolectric does not run for this app's tests. Tests call
 * freshProcess, which drops the app's singletons and stored preferences, reruns App.onCreate,
 * creates the four services and registers their binders, and then delivers queued start commands.
 * The shared map of ServiceControllers keeps one instance per service class. service,
 * runStartedServices and idle all use that map, so bindServices must run before services are used.
 * follow and texts let a test walk from one started activity to the next and read what it shows.
 */
package com.free.vpn;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.free.ads.AdManager;
import com.free.allconnect.ConnectManager;
import com.free.allconnect.service.AllConnectService;
import com.free.allconnect.service.AllStateService;
import com.free.allconnect.service.LoadDataService;
import com.free.allconnect.traffic.TrafficManager;
import com.free.base.AppLifecycle;
import com.free.base.AppManager;
import com.free.base.helper.util.PrefStore;
import com.orhanobut.logger.Logger;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.strongswan.android.logic.VpnStateService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import de.blinkt.openvpn.core.VpnStatus;
import ipstub.IpLookupServer;

/**
 * Android's part that Robolectric does not play: it creates the services the app binds or starts,
 * hands their binders to bindService, runs the start commands of started services, and points Java's
 * http proxy at the IP lookup stand-in on this machine. Shared by the start (AppStart) and the tests.
 */
public final class Host {
    /**
     * One ServiceController per service class, shared by service and the start-command runner;
     * bindServices clears it, so each process gets new instances.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {
    }

    /**
     * A new process for the next test: Robolectric gives each test a new Application, but the app's
     * singletons outlive it, so they are dropped with the stored preferences; flags load offline.
     */
    public static void dropSingletons() {
        // Each class's static instance field is set to null, so the next getInstance builds a new
        // one on the current Application.
        for (Class<?> c : new Class<?>[] {PrefStore.class, ConnectManager.class, AdManager.class, TrafficManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // This clears subscribers left over from the last test; a test must register on the bus
        // again after this call.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // The counter goes back to zero so the new process begins with no started activities
        // counted.
        ReflectionHelpers.setStaticField(AppLifecycle.class, "startedCount", 0);
        // The IP beans are cleared so no earlier lookup result carries over.
        AppManager.setIpBean(null);
        AppManager.setIpApiBean(null);
        ((List<?>) ReflectionHelpers.getStaticField(VpnStatus.class, "stateListeners")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(VpnStatus.class, "logBuffer")).clear();
        // Purchases and log adapters are also static state that would leak between tests.
        BillingProcessor.clearPurchasesForTest();
        Logger.clearLogAdapters();
        Application app = RuntimeEnvironment.getApplication();
        // commit, not apply, so the clear is written before anything reads the store again.
        app.getSharedPreferences("pref_store", 0).edit().clear().commit();
        // The Picasso singleton is replaced with one whose downloader always throws, so image
        // loads fail at once without touching the network.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", new Picasso.Builder(app).downloader(new Downloader() {
            @Override
            public okhttp3.Response load(okhttp3.Request request) throws IOException {
                throw new IOException("offline");
            }

            @Override
            public void shutdown() {
            }
        }).build());
    }

    /** The app's start on new singletons (App.onCreate), then the services bound. */
    public static void freshProcess() throws Exception {
        // The order matters: singletons are dropped first so onCreate builds new ones, then
        // services are bound, then idle(0) delivers any start commands onCreate sent.
        dropSingletons();
        RuntimeEnvironment.getApplication().onCreate();
        bindServices();
        // Zero seconds moves no looper time and only runs the started services.
        idle(0);
    }

    /** Creates the services in the order they bind each other and registers their binders. */
    public static void bindServices() throws Exception {
        // Old controllers are dropped, so service creates new instances below.
        services.clear();
        // start returns the port the server listens on, and that port becomes the proxy port.
        int port = IpLookupServer.start(0);
        // Java URL connections that honour these properties now go to IpLookupServer;
        // IpInfoActivityTest relies on this.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // Each service is created and registered before the next one, so a service created later
        // can bind an earlier one while it is created.
        for (Class<? extends Service> c : java.util.Arrays.asList(VpnStateService.class,
                AllStateService.class, AllConnectService.class, LoadDataService.class)) {
            service(c);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> c) {
        // The first call for a class creates and registers the service; later calls return the
        // same instance.
        ServiceController<? extends Service> sc = services.get(c);
        if (sc == null) {
            Application app = RuntimeEnvironment.getApplication();
            // create runs the service's onCreate.
            sc = Robolectric.buildService(c).create();
            services.put(c, sc);
            Intent intent = new Intent(app, c);
            // onBind is called once here, and its binder is what every bindService call for this
            // intent receives afterwards.
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, c), sc.get().onBind(intent));
        }
        return (T) sc.get();
    }

    /** Runs, on the service instances, the start commands sent since the last call. */
    public static void runStartedServices() {
        ShadowApplication sa = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent i;
        // Drains the queue; each start intent is taken once, including ones sent while earlier
        // commands run.
        while ((i = sa.getNextStartedService()) != null) {
            try {
                // The service class comes from the intent's component; a service not yet built is
                // created and registered by the service call.
                Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                service(c);
                // Each command runs with flags 0 and startId 1 on the shared instance.
                services.get(c).withIntent(i).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the main looper run for the given seconds, with started services run as they come. */
    public static void idle(int seconds) {
        for (int s = 0; s < seconds; s++) {
            runStartedServices();
            // Start commands sent during a second are run before the next second begins.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // The last drain catches commands sent in the final second. For example, 10 seconds gives
        // ten one-second steps and eleven drains.
        runStartedServices();
    }

    /** Launches the activity that {@code from} started last, as Android would; null when none. */
    public static Activity follow(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        // Intents with no component are not resolved and are treated like no start.
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Built from the started intent so its extras reach the new activity; setup runs it
            // through resume.
            return Robolectric.buildActivity(c, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of an activity's window, joined by " | ". */
    public static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // Only shown TextViews with text are kept, and buttons count because they are TextViews.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            // The separator goes only between entries, never before the first one.
            sb.append(sb.length() == 0 ? "" : " | ").append(((TextView) v).getText());
        }
        // The walk is depth-first in child order, so texts come out in layout order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
