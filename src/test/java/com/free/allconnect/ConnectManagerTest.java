/*
 * Tests ConnectManager's rules over the config stored from the bundled server asset: which auto
 * modes a region gets, how the connect mode is saved, server picking and persistence, port lists,
 * the VIP flag, and elapsed connection time. The region is set through AppManager's IP bean, which
 * ConnectManager reads. Each test starts from a fresh process.
 */
package com.free.allconnect;

import static org.junit.Assert.*;

import com.free.allconnect.bean.InitResponse;
import com.free.base.AppManager;
import com.free.base.bean.IPBean;
import com.free.base.helper.util.PrefStore;
import com.free.vpn.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules on the config App stored from the bundled `server` asset (auto {ALL, AE, IR}, default servers {A, AE, IR}). */
@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest {
    private ConnectManager cm;

    @Before
    public void setUp() throws Exception {
        // A fresh process reloads the stored config, so the ConnectManager instance below starts
        // from the bundled asset.
        Host.freshProcess();
        cm = ConnectManager.getInstance();
    }

    @Test
    public void autoModeListAndConnectMode() {
        assertEquals(Arrays.asList("OPEN", "TCP"), cm.getAutoModeList("AE"));
        // FR has no entry of its own, so it gets the ALL list.
        assertEquals(Arrays.asList("IKEv2", "OPEN", "UDP", "TCP"), cm.getAutoModeList("FR"));
        region("IR");
        assertEquals(Arrays.asList("TCP", "UDP"), cm.getRegionAutoModeList());
        cm.saveConnectMode("UDP");
        assertEquals("UDP", cm.getConnectMode());
        cm.saveConnectMode("IKEv2");
        // With region IR, saving IKEv2 makes getConnectMode report AUTO instead.
        assertEquals("AUTO", cm.getConnectMode());

        Map<String, List<String>> modes = new HashMap<>();
        modes.put("IR", Collections.emptyList());
        modes.put("ALL", Collections.singletonList("TCP"));
        // An empty region list falls back to the ALL entry: IR gives [TCP] here.
        cm.setAutoModeMap(modes);
        assertEquals(Collections.singletonList("TCP"), cm.getRegionAutoModeList());
        cm.setAutoModeMap(Collections.singletonMap("IR", Collections.emptyList()));
        // With no ALL entry to fall back on, the empty region list stays empty, and the connect
        // mode still reads AUTO.
        assertTrue(cm.getRegionAutoModeList().isEmpty());
        assertEquals("AUTO", cm.getConnectMode());
    }

    @Test
    public void serversPortsVipFlagAndElapsedTime() {
        // A fixed IP on while no server is stored and none can be picked yet (connecting): no server, no crash.
        PrefStore.getInstance().putBoolean("key_enable_fix_ip", true);
        PrefStore.getInstance().putString("key_fix_ip", "127.0.0.2");
        // The fixed-IP branch finds no stored server, and no server can be picked while
        // connecting, so the result is null.
        cm.setConnectingVpn(true);
        assertNull(cm.getCurrentServer());
        cm.setConnectingVpn(false);
        PrefStore.getInstance().putBoolean("key_enable_fix_ip", false);

        // The server lists as LoadDataService's ping hands them over (stored data itself stays behind the gate).
        InitResponse config = cm.getCachedInitResponse();
        cm.setServerList(config.getServers());
        cm.setVipServerList(config.getVipServerList());
        region("AE");
        // The AE region's list leads to a DE server.
        assertTrue(cm.autoSelectServer());
        assertEquals("DE", cm.getCurrentServer().getCountry());
        region("FR");   // no entry: the "A" list [US, GB], least loaded US server
        assertTrue(cm.autoSelectServer());
        assertTrue(cm.selectVipServer());
        // Dropping the instance forces a reload, which shows that both the picked server and the
        // VIP server were stored.
        ReflectionHelpers.setStaticField(ConnectManager.class, "instance", null);
        cm = ConnectManager.getInstance();
        assertEquals("localhost", cm.getCurrentServer().getHost());
        assertEquals("LOCALhost", cm.getVipCurrentServer().getHost());

        assertEquals(Arrays.asList(443, 8080), cm.getTcpPorts());
        assertEquals(Arrays.asList(800, 119), cm.getUdpPorts());
        // An empty list is not saved, so the UDP ports stay [800, 119]. A non-empty list replaces
        // the old one.
        cm.saveUdpPorts(Collections.emptyList());
        cm.saveTcpPorts(Collections.singletonList(1194));
        assertEquals(Arrays.asList(800, 119), cm.getUdpPorts());
        assertEquals(Collections.singletonList(1194), cm.getTcpPorts());

        assertFalse(cm.isVip());
        cm.saveVip(true);
        assertTrue(cm.isVip());

        // AllStateService stores the connect and disconnect times.
        long connected = System.currentTimeMillis() - 65_000;
        cm.setConnectTime(connected);
        assertTrue(cm.getElapsedSeconds() >= 65 && cm.getElapsedSeconds() <= 66);
        // Once a disconnect time is set, elapsed time runs to it instead of to now: 30 000 ms
        // later gives exactly 30.
        cm.setDisconnectTime(connected + 30_000);
        assertEquals(30, cm.getElapsedSeconds());
    }

    private static void region(String country) {
        // Only the country is set on the bean; that is what the region rules use.
        IPBean ip = new IPBean();
        ip.setCountry(country);
        AppManager.setIpBean(ip);
    }
}
