/*
 * Helpers shared by the allconnect tests. ike and open feed a state into each VPN engine's status
 * channel, then run the main looper so that listeners posted there see it. await polls a condition
 * with real sleeps while moving the looper's clock alongside, for work done on background threads
 * or delayed on the looper.
 */
package com.free.allconnect;

import com.free.vpn.Host;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.strongswan.android.logic.VpnStateService;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

/** The engines' reports, and waiting. */
final class Sandbox {
    private Sandbox() {
    }

    /** The IKEv2 engine reports a state (and an error) through its state service, as strongSwan does. */
    static void ike(VpnStateService.State state, VpnStateService.ErrorState error) {
        VpnStateService service = Host.service(VpnStateService.class);
        ReflectionHelpers.callInstanceMethod(service, "setState", ClassParameter.from(VpnStateService.State.class, state));
        // The error is set only when one is given, so passing null reports the state alone.
        if (error != null) {
            ReflectionHelpers.callInstanceMethod(service, "setError", ClassParameter.from(VpnStateService.ErrorState.class, error));
        }
        // Idling runs the callbacks the service posted, so listeners have seen the new state when
        // this returns.
        ShadowLooper.idleMainLooper();
    }

    /** The OpenVPN engine reports a level through VpnStatus. */
    static void open(ConnectionStatus level) {
        // The level's name is passed as the state text, which is what LoggerActivityTest expects
        // in the log; the message is empty and the resource id is 0.
        VpnStatus.updateStateString(level.name(), "", 0, level);
        ShadowLooper.idleMainLooper();
    }

    /** Waits in short real sleeps, the main looper's clock moved on alike, until done or seconds pass. */
    static boolean await(int seconds, BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 100 ms of real time and then moves the main looper 100 ms, so delayed
        // work due in that span runs. For example, 5 seconds allows about 50 rounds.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The condition is checked once more after the deadline, so a result reached in the last
        // round still counts. On timeout this returns false instead of throwing.
        return done.getAsBoolean();
    }
}
