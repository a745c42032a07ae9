package com.free.vpn.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import com.free.vpn.Host;
import com.free.vpn.secure.proxy.R;
import com.free.allconnect.ConnectManager;
import com.free.allconnect.bean.*;
import com.free.allconnect.event.PingFinishedEvent;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import de.blinkt.openvpn.core.*;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Before public void fresh() throws Exception { Start.freshProcess(); }

    @Test public void z() throws Exception {
        ActivityController<SplashActivity> sp = org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup();
        android.animation.ValueAnimator va = org.robolectric.util.ReflectionHelpers.getField(sp.get(), "progressAnimator");
        System.out.println("VA dur=" + va.getDuration() + " running=" + va.isRunning() + " scale=" + android.animation.ValueAnimator.getDurationScale() + " t=" + android.os.SystemClock.uptimeMillis());
        for (int i = 0; i < 14; i++) { Host.idle(1); System.out.println("tick " + i + " t=" + android.os.SystemClock.uptimeMillis() + " running=" + va.isRunning() + " same=" + (va == org.robolectric.util.ReflectionHelpers.getField(sp.get(), "progressAnimator"))); Intent n; while ((n = Shadows.shadowOf(sp.get()).getNextStartedActivity()) != null) System.out.println("T" + i + " started " + n + " fin=" + sp.get().isFinishing());
          if (i == 3) { sp.pause().stop().destroy(); System.out.println("destroyed"); } }
    }
    @Test public void a() throws Exception {
        ActivityController<MainActivity> hc = Start.home();
        MainActivity home = hc.get();
        InitResponse cfg = ConnectManager.getInstance().getCachedInitResponse();
        for (ServerBean s : cfg.getServers()) System.out.println("SRV " + s.getCountry() + " " + s.getCountryName() + " " + s.getAliaName() + " " + s.getHost() + " prem=" + s.isPremium());
        for (ServerBean s : cfg.getVipServerList()) System.out.println("VIP " + s.getCountry() + " " + s.getCountryName() + " " + s.getAliaName() + " " + s.getHost()+ " prem=" + s.isPremium());
        System.out.println("AUTOMAP " + cfg.getAutoModeMap() + " DEF " + cfg.getDefaultServers());
        ConnectManager cm = ConnectManager.getInstance();
        cm.setServerList(cfg.getServers()); cm.setVipServerList(cfg.getVipServerList()); cm.setAutoMode(false); cm.setVipMode(false);
        EventBus.getDefault().post(new PingFinishedEvent());
        Host.idle(1);
        System.out.println("cur=" + cm.getCurrentServer() + " mode=" + cm.getConnectMode());
        ShadowVpnService.setPrepareResult(null);
        home.findViewById(R.id.connect_btn).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent n;
        ShadowApplication sa = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        System.out.println("SVC " + sa.peekNextStartedService() + " " + (sa.peekNextStartedService()==null?"":sa.peekNextStartedService().getExtras()));
        while ((n = Shadows.shadowOf(home).getNextStartedActivity()) != null) System.out.println(" started " + n);
        Host.idle(3);
        System.out.println("AFTER " + Host.texts(home) + " frozen=" + cm.isFrozen() + " loaded=" + cm.isLoaded());
        System.out.println("SVC2 " + sa.peekNextStartedService());
        while ((n = Shadows.shadowOf(home).getNextStartedActivity()) != null) System.out.println(" started " + n);
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        Host.idle(1);
        System.out.println("CONN " + Host.texts(home));
        while ((n = Shadows.shadowOf(home).getNextStartedActivity()) != null) System.out.println(" started " + n);
        home.findViewById(R.id.connect_btn).performClick();
        Host.idle(1);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DLG " + d + " " + (d==null?"":texts(d)));
        d.findViewById(R.id.action_ok_btn).performClick();
        Host.idle(3);
        System.out.println("DISC " + Host.texts(home));
        while ((n = Shadows.shadowOf(home).getNextStartedActivity()) != null) System.out.println(" started " + n);
    }
    static String texts(Dialog d) { StringBuilder sb = new StringBuilder(); t(d.getWindow().getDecorView(), sb); return sb.toString(); }
    static void t(android.view.View v, StringBuilder sb) {
        if (v instanceof android.widget.TextView && v.isShown()) sb.append(" | ").append(((android.widget.TextView) v).getText());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) t(((android.view.ViewGroup) v).getChildAt(i), sb);
    }
}
