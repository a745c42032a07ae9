package com.free.vpn.app;

import com.flurry.android.FlurryAgent;
import com.free.allconnect.ConnectManager;
import com.free.base.AppManager;
import com.free.base.helper.util.PrefStore;
import com.free.base.utils.AssetUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScratchVpnappTest {
    static long nowApp() { return com.free.base.helper.util.TimeUtils.getTimeSpanByNow(0, 1); }
    @Test
    public void look() throws Exception {
        System.out.println("APP " + RuntimeEnvironment.getApplication().getClass());
        System.out.println("MAP " + com.alibaba.fastjson.JSON.toJSONString(ConnectManager.getInstance().getBundledInitResponse().getAutoModeMap()));
        System.out.println("CC " + AppManager.getCountryCode() + " mode " + ConnectManager.getInstance().getConnectMode() + " list " + ConnectManager.getInstance().getAutoModeList(AppManager.getCountryCode()));
        System.out.println("FLURRY " + FlurryAgent.logEvent("x"));
        Object printer = ReflectionHelpers.getStaticField(com.orhanobut.logger.Logger.class, "printer");
        System.out.println("PRINTER " + printer.getClass() + " " + ReflectionHelpers.getField(printer, "logAdapters"));
        long t0 = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        System.out.println("TIME " + (System.currentTimeMillis() - t0));
        android.app.Activity a = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.free.vpn.view.ConnectButton b = new com.free.vpn.view.ConnectButton(a);
        a.setContentView(b);
        final int[] n = {0};
        android.widget.TextView tv = b.findViewById(com.free.vpn.secure.proxy.R.id.tvConnectTime);
        tv.addTextChangedListener(new android.text.TextWatcher(){
          public void beforeTextChanged(CharSequence s,int a,int b,int c){}
          public void onTextChanged(CharSequence s,int a,int b,int c){}
          public void afterTextChanged(android.text.Editable e){ n[0]++; }});
        ConnectManager.getInstance().setDownloadBytes(com.free.base.helper.util.TimeUtils.class.getName().length() > 0 ? nowApp() : 0);
        b.setConnected(); b.setConnected();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        System.out.println("TICKS " + n[0] + " text " + tv.getText() + " shown " + tv.isShown());
        System.out.println("STORED " + PrefStore.getInstance().getString("pref_encode_server_response_key_6").equals(AssetUtils.readAsset("server")));
    }
}
