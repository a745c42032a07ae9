package com.free.allconnect;

import com.free.ads.AdManager;
import com.free.allconnect.traffic.TrafficManager;
import com.free.base.AppLifecycle;
import com.free.base.AppManager;
import com.free.base.helper.util.PrefStore;
import com.free.vpn.Host;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.strongswan.android.logic.VpnStateService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

/** A fresh process per test, the engines' reports, and waiting. */
final class Sandbox {
    private Sandbox() {
    }

    /** Robolectric keeps static singletons between tests: drop them, run App's start again, bind the services. */
    static void fresh() throws Exception {
        for (Class<?> c : new Class<?>[]{PrefStore.class, ConnectManager.class, AdManager.class, TrafficManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(AppLifecycle.class, "startedCount", 0);
        ReflectionHelpers.setStaticField(AppManager.class, "ipBean", null);
        ReflectionHelpers.setStaticField(AppManager.class, "ipApiBean", null);
        ((List<?>) ReflectionHelpers.getStaticField(VpnStatus.class, "stateListeners")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(VpnStatus.class, "logBuffer")).clear();
        // Flags load offline: no test reaches the network.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", new Picasso.Builder(
                RuntimeEnvironment.getApplication()).downloader(new Downloader() {
            public okhttp3.Response load(okhttp3.Request request) throws IOException {
                throw new IOException("offline");
            }

            public void shutdown() {
            }
        }).build());
        RuntimeEnvironment.getApplication().onCreate();
        Host.bindServices();
        Host.idle(0);
    }

    /** The IKEv2 engine reports a state (and an error) through its state service, as strongSwan does. */
    static void ike(VpnStateService.State state, VpnStateService.ErrorState error) {
        VpnStateService service = Host.service(VpnStateService.class);
        ReflectionHelpers.callInstanceMethod(service, "setState", ClassParameter.from(VpnStateService.State.class, state));
        if (error != null) {
            ReflectionHelpers.callInstanceMethod(service, "setError", ClassParameter.from(VpnStateService.ErrorState.class, error));
        }
        ShadowLooper.idleMainLooper();
    }

    /** The OpenVPN engine reports a level through VpnStatus. */
    static void open(ConnectionStatus level) {
        VpnStatus.updateStateString(level.name(), "", 0, level);
        ShadowLooper.idleMainLooper();
    }

    /** Waits in short real sleeps, the main looper's clock moved on alike, until done or seconds pass. */
    static boolean await(int seconds, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }
}
