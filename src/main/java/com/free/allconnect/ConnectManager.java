/*
 * Holds process-wide VPN connection state and the server configuration the connection flow reads,
 * through one lazily created shared instance. Server lists, the current and VIP current server,
 * the default-server and auto-mode maps and the port lists are each held in memory and persisted
 * in PrefStore, with server data stored as DesCipher-encrypted JSON. Getters refill empty
 * in-memory values from their own keys, then from a cached encrypted init response, and for some
 * values from a bundled asset. Server picking walks per-country seed lists and hands the filtered
 * lists to ServerSelector. Connect state, connect times and the connecting flag are copied into
 * AppManager and AdManager as they are set.
 */
package com.free.allconnect;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.free.ads.AdManager;
import com.free.allconnect.bean.InitResponse;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.IpInfoUpdateEvent;
import com.free.allconnect.server.ServerSelector;
import com.free.allconnect.service.AllStateService;
import com.free.base.AppManager;
import com.free.base.bean.IPApiBean;
import com.free.base.bean.IPBean;
import com.free.base.http.HttpClient;
import com.free.base.helper.util.AppInfo;
import com.free.base.helper.util.PrefStore;
import com.free.base.helper.util.TimeUtils;
import com.free.base.helper.util.Utils;
import com.free.base.utils.AssetUtils;
import com.free.base.utils.DesCipher;
import com.free.ads.utils.ChannelUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * All state lives in one shared instance. The plain flags and times below are read and written
 * without locking; only the two server lists are synchronized wrappers.
 */
public class ConnectManager {
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed instance.
     */
    private static volatile ConnectManager instance;
    /**
     * Each single call on the wrapper is synchronized. setVipServerList refills it in place, and
     * getVipServerList reloads it from storage while it is empty.
     */
    private List<ServerBean> vipServerList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Refilled in place by setServerList and reloaded from storage by getServerList while empty.
     */
    private List<ServerBean> serverList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until saveCurrentServer runs or getCurrentServer reads it back from storage.
     */
    private ServerBean currentServer;
    private ServerBean currentVipServer;
    private boolean loading;
    private boolean pinging;
    private boolean fixIp;
    private boolean autoConnecting;
    private boolean connectingVpn;
    /**
     * Passed to TimeUtils with a unit of 1000, together with connectTime. getElapsedSeconds
     * compares the two to tell a running session from an ended one.
     */
    private long disconnectTime;
    private long connectTime;
    /**
     * Maps a country code to an ordered seed list, with the key "A" as fallback. It starts empty
     * and is filled by setDefaultServerMap or lazily by getDefaultServerMap.
     */
    private Map<String, List<String>> defaultServerMap = new HashMap<>();
    /**
     * Maps a country code, or the key "ALL", to the allowed connect modes. It starts empty and is
     * filled lazily by getAutoModeMap.
     */
    private Map<String, List<String>> autoModeMap = new HashMap<>();
    private AllStateService.ConnectState connectState = AllStateService.ConnectState.DISABLED;

    private ConnectManager() {
    }

    public static ConnectManager getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both passed the first check from each creating an instance.
        if (instance == null) {
            synchronized (ConnectManager.class) {
                if (instance == null) {
                    instance = new ConnectManager();
                }
            }
        }
        return instance;
    }

    /**
     * TextUtils.equals treats two nulls as equal and one null as unequal, so a missing country
     * code simply gives false.
     */
    private boolean isAeRegion() {
        return TextUtils.equals("AE", AppManager.getCountryCode());
    }

    private boolean isIrRegion() {
        return TextUtils.equals("IR", AppManager.getCountryCode());
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isFixIp() {
        return fixIp;
    }

    public boolean isVip() {
        // Reads the flag written by saveVip and logs it on every call.
        boolean isVip = PrefStore.getInstance().getBoolean("is_vip");
        Logger.d("isVip = " + isVip);
        return isVip;
    }

    public boolean isConnected() {
        return connectState == AllStateService.ConnectState.CONNECTED;
    }

    public void loadIpInfo() {
        Logger.d("start load IpInfo...");
        // Two independent GET requests are started. Each one posts its own IpInfoUpdateEvent on
        // success, so subscribers may get two events, one for each bean, in either order.
        HttpClient.get(AppManager.getIpInfoUrl(), new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    Logger.d("IpInfo load success response.body = " + response);
                    IPBean ipBean = JSON.parseObject(response, IPBean.class);
                    // The bean is stored before the event is posted, so subscribers that read
                    // AppManager in response see the new value.
                    AppManager.setIpBean(ipBean);
                    EventBus.getDefault().post(new IpInfoUpdateEvent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                try {
                    // A failed request is only logged. AppManager keeps whatever bean it held
                    // before.
                    Logger.d("IpInfo load failed response = " + error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        HttpClient.get(AppManager.getIpApiUrl(), new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    Logger.d("IpApi load success response.body = " + response);
                    IPApiBean ipApiBean = JSON.parseObject(response, IPApiBean.class);
                    AppManager.setIpApiBean(ipApiBean);
                    EventBus.getDefault().post(new IpInfoUpdateEvent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                try {
                    Logger.d("IpApi load failed response = " + error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setServerList(List<ServerBean> servers) {
        // A null argument is ignored. The list is refilled in place rather than replaced, so the
        // same synchronized wrapper stays in use, and the result is then persisted.
        if (serverList != null && servers != null) {
            serverList.clear();
            serverList.addAll(servers);
            saveServerList();
        }
    }

    public void setVipServerList(List<ServerBean> servers) {
        if (vipServerList != null && servers != null) {
            vipServerList.clear();
            vipServerList.addAll(servers);
            saveVipServerList();
        }
    }

    public void saveServerList() {
        try {
            // The whole list is serialized, encrypted, and stored under the key that getServerList
            // reads back. Exceptions are swallowed, so after a failure memory and storage can
            // differ.
            String jsonString = JSON.toJSONString(serverList);
            PrefStore.getInstance().putString("pref_server_list_key_6", DesCipher.encryptString(jsonString));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveInsVersion(int version) {
        PrefStore.getInstance().putInt("pref_ins_ver_key", version);
    }

    public void saveVipServerList() {
        try {
            String jsonString = JSON.toJSONString(vipServerList);
            PrefStore.getInstance().putString("pref_vip_server_list_key_6", DesCipher.encryptString(jsonString));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAutoConnecting(boolean autoConnecting) {
        this.autoConnecting = autoConnecting;
    }

    public void setAutoModeMap(Map<String, List<String>> autoModeMap) {
        if (autoModeMap != null) {
            try {
                // The map is kept by reference and stored as plain JSON. Unlike the server data it
                // is not encrypted, so getAutoModeMap parses it without decrypting.
                this.autoModeMap = autoModeMap;
                String map = JSON.toJSONString(autoModeMap);
                Logger.d("setAutoModeMap = " + map);
                PrefStore.getInstance().putString("pref_auto_mode_list_key_6", map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setDisconnectTime(long disconnectTime) {
        this.disconnectTime = disconnectTime;
        // Also passed to AppManager, so both places hold the same time.
        AppManager.getInstance().setDisconnectTime(disconnectTime);
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
        AppManager.getInstance().setConnectTime(connectTime);
    }

    public void setConnectState(AllStateService.ConnectState connectState) {
        this.connectState = connectState;
        // Only CONNECTED and DISABLED update AppManager and AdManager. Any other state changes
        // only the local field, so those two keep their last value until one of the two end states
        // arrives.
        if (connectState == AllStateService.ConnectState.CONNECTED) {
            AppManager.getInstance().setConnected(true);
            AdManager.getInstance().setVpnActive(true);
        } else if (connectState == AllStateService.ConnectState.DISABLED) {
            AppManager.getInstance().setConnected(false);
            AdManager.getInstance().setVpnActive(false);
        }
    }

    public void setConnectingVpn(boolean connectingVpn) {
        this.connectingVpn = connectingVpn;
        // While this flag is true, saveCurrentServer and saveVipCurrentServer return without
        // changing anything.
        AdManager.getInstance().setReservedFlag(connectingVpn);
    }

    public void saveConnectMode(String connectMode) {
        PrefStore.getInstance().putString("pref_current_connect_mode_key_6", connectMode);
    }

    /**
     * While connecting the current server cannot change. The selection time is stored next to the
     * encrypted JSON.
     */
    public void saveCurrentServer(ServerBean serverBean) {
        if (isConnectingVpn()) {
            return;
        }
        if (serverBean == null) {
            return;
        }
        // The in-memory value is set before persisting, so if encryption or storage fails the
        // choice still holds for this process.
        currentServer = serverBean;
        try {
            String jsonString = JSON.toJSONString(serverBean);
            PrefStore.getInstance().putString("pref_encode_current_server_key_6", DesCipher.encryptString(jsonString));
            // The selection time is written only after the server JSON has been stored
            // successfully.
            PrefStore.getInstance().putLong("pref_current_server_select_time_key_6", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds are tried in order, and the first one whose filtered servers yield a pick wins. The
     * return value means a server was picked; while connecting, saveCurrentServer drops it and true is
     * still returned.
     */
    public boolean autoSelectServer() {
        try {
            // This takes the seeds for the device country, falling back to key "A". If both are
            // missing, seeds is null, the loop throws, the catch prints it, and false is returned.
            List<String> seeds = getDefaultServerList(AppManager.getCountryCode());
            for (String seed : seeds) {
                // For example, with seeds [X, Y], when no server filtered for X is picked, Y is
                // filtered and tried next.
                List<ServerBean> serverBeans = ServerSelector.filterByCountry(seed, getServerList());
                ServerBean serverBean = ServerSelector.leastLoadedServerIn(serverBeans);
                if (serverBean != null) {
                    saveCurrentServer(serverBean);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setDefaultServerMap(Map<String, List<String>> defaultServerMap) {
        if (defaultServerMap != null) {
            try {
                // Like the auto-mode map, this is kept by reference and stored as plain JSON,
                // which getDefaultServerMap parses back.
                this.defaultServerMap = defaultServerMap;
                String map = JSON.toJSONString(defaultServerMap);
                PrefStore.getInstance().putString("pref_default_server_key_6", map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void reportInsVersion() {
        try {
            // getInsVersion may compute and save the value on its first call, so reporting also
            // fixes the stored version.
            int userInsVer = getInsVersion();
            Logger.d("userInsVer = " + userInsVer);
            // Failures in Firebase Analytics are swallowed, so reporting never breaks the caller.
            FirebaseAnalytics.getInstance(Utils.getApp()).setUserProperty("ins_ver", String.valueOf(userInsVer));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ignoreRegion(String region) {
    }

    public void saveMsgInterval(int interval) {
        PrefStore.getInstance().putInt("pref_msg_interval", interval);
    }

    public void setPinging(boolean pinging) {
        this.pinging = pinging;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public List<String> getAutoModeList(String countryCode) {
        // A fresh list is always returned, so callers may change it without affecting the stored
        // map.
        List<String> list = new ArrayList<>();
        try {
            Map<String, List<String>> modeMap = getAutoModeMap();
            if (modeMap != null) {
                List<String> autoModeList = modeMap.get(countryCode);
                // A missing or empty country entry falls back to "ALL". For example, with a map of
                // {ALL: [a, b]} and country "FR", a copy of [a, b] is returned. If "ALL" is also
                // missing, the list stays empty.
                if (autoModeList == null || autoModeList.isEmpty()) {
                    autoModeList = modeMap.get("ALL");
                    if (autoModeList == null) {
                        return list;
                    }
                }
                list.addAll(autoModeList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private Map<String, List<String>> getAutoModeMap() {
        // Lookup order: the in-memory map, then the stored plain JSON, then the init response.
        if (autoModeMap == null || autoModeMap.isEmpty()) {
            try {
                String autoModeMapString = PrefStore.getInstance().getString("pref_auto_mode_list_key_6");
                Logger.d("getAutoModeMap = " + autoModeMapString);
                // JSON.parse yields fastjson's own map type, which is cast here without checking
                // the element types.
                autoModeMap = (Map<String, List<String>>) JSON.parse(autoModeMapString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If the stored JSON was absent or empty, the map comes from the cached init response, or
        // from the bundled asset when the cached one has no auto-mode map. setAutoModeMap then
        // persists it, so the next call takes it from the preference.
        if (autoModeMap == null || autoModeMap.isEmpty()) {
            try {
                InitResponse cached = getCachedInitResponse();
                // The local variable shadows the field. The field itself is assigned inside
                // setAutoModeMap.
                Map<String, List<String>> autoModeMap = cached.getAutoModeMap() != null ? cached.getAutoModeMap() : getBundledInitResponse().getAutoModeMap();
                setAutoModeMap(autoModeMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return autoModeMap;
    }

    public void saveSmartProxy(List<String> domains) {
        try {
            // Stored as plain JSON under its own key.
            String smartProxyString = JSON.toJSONString(domains);
            PrefStore.getInstance().putString("pref_smart_proxy", smartProxyString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<String> getRegionAutoModeList() {
        return getAutoModeList(AppManager.getCountryCode());
    }

    public void saveTcpPorts(List<Integer> ports) {
        // Null or empty input is ignored, so a stored list is never replaced by an empty one.
        // getTcpPorts relies on this when it writes its defaults.
        if (ports == null || ports.isEmpty()) {
            return;
        }
        String jsonArrayString = JSON.toJSONString(ports);
        PrefStore.getInstance().putString("pref_tcp_list_key_6", jsonArrayString);
    }

    public void saveUdpPorts(List<Integer> ports) {
        // Same guard as saveTcpPorts. getUdpPorts writes its defaults through this method.
        if (ports == null || ports.isEmpty()) {
            return;
        }
        String jsonArrayString = JSON.toJSONString(ports);
        PrefStore.getInstance().putString("pref_udp_list_key_6", jsonArrayString);
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setFixIp(boolean fixIp) {
        this.fixIp = fixIp;
    }

    public AllStateService.ConnectState getConnectState() {
        return connectState;
    }

    public void saveVip(boolean vip) {
        Logger.d("isVip = " + vip);
        PrefStore.getInstance().putBoolean("is_vip", vip);
    }

    public String getConnectMode() {
        // A stored mode is kept only if it appears in the region's auto-mode list; otherwise AUTO
        // is returned. For example, stored "X" with a list [AUTO, Y] gives AUTO. An empty list, or
        // no stored mode, also gives AUTO, because indexOf returns -1.
        String modeTemp = PrefStore.getInstance().getString("pref_current_connect_mode_key_6");
        List<String> modeList = getAutoModeList(AppManager.getCountryCode());
        // getAutoModeList always returns a list, so this check always passes.
        if (modeList != null) {
            int index = modeList.indexOf(modeTemp);
            if (index == -1) {
                modeTemp = "AUTO";
            }
        }
        return !TextUtils.isEmpty(modeTemp) ? modeTemp : "AUTO";
    }

    public void saveVipCurrentServer(ServerBean serverBean) {
        // Same rules as saveCurrentServer, but for the VIP keys and the VIP field.
        if (isConnectingVpn()) {
            return;
        }
        if (serverBean == null) {
            return;
        }
        currentVipServer = serverBean;
        try {
            String vipServerJsonString = JSON.toJSONString(serverBean);
            PrefStore.getInstance().putString("pref_encode_vip_current_server_key_6", DesCipher.encryptString(vipServerJsonString));
            PrefStore.getInstance().putLong("pref_current_vip_server_select_time_key_6", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ServerBean getCurrentServer() {
        // The server is loaded lazily from the encrypted preference. If decryption or parsing
        // throws, autoSelectServer picks one, and its save sets currentServer unless a connection
        // is in progress.
        if (currentServer == null) {
            try {
                currentServer = JSON.parseObject(DesCipher.decryptString(PrefStore.getInstance().getString("pref_encode_current_server_key_6")), ServerBean.class);
            } catch (Exception e) {
                e.printStackTrace();
                ConnectManager.getInstance().autoSelectServer();
            }
        }
        // The fixed-IP override runs on every call and writes into the cached object. The replaced
        // host and seeds therefore remain in that object for later calls in this process.
        boolean enableFixIp = PrefStore.getInstance().getBoolean("key_enable_fix_ip");
        String fixIp = PrefStore.getInstance().getString("key_fix_ip");
        if (enableFixIp && !TextUtils.isEmpty(fixIp) && currentServer != null) {
            currentServer.setHost(fixIp);
            currentServer.setSeeds(fixIp);
        }
        return currentServer;
    }

    /**
     * Only the first seed is used. true means a VIP server was picked; false when none matched or
     * something throws, such as an empty seed list on get(0).
     */
    public boolean selectVipServer() {
        try {
            // Seeds come from the same country lookup as autoSelectServer, but they filter the VIP
            // list instead of the regular one.
            List<String> vipSeeds = getDefaultServerList(AppManager.getCountryCode());
            List<ServerBean> vipServers = getVipServerList();
            List<ServerBean> availableVipServers = ServerSelector.filterByCountry(vipSeeds.get(0), vipServers);
            ServerBean serverBean = ServerSelector.leastLoadedServerIn(availableVipServers);
            // saveVipCurrentServer may still drop the pick while connecting, yet true is returned.
            if (serverBean != null) saveVipCurrentServer(serverBean);
            return serverBean != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private List<String> getDefaultServerList(String region) {
        // For example, a region missing from the map, or mapped to an empty list, uses the list
        // under "A". A null return is possible when "A" is absent too.
        List<String> seeds = getDefaultServerMap().get(region);
        if (seeds == null || seeds.isEmpty()) {
            seeds = getDefaultServerMap().get("A");
        }
        return seeds;
    }

    private Map<String, List<String>> getDefaultServerMap() {
        // The stored plain JSON is tried first. An empty map parsed from it is kept and returned
        // as is.
        if (defaultServerMap == null || defaultServerMap.isEmpty()) {
            try {
                String defaultServerString = PrefStore.getInstance().getString("pref_default_server_key_6");
                defaultServerMap = (Map<String, List<String>>) JSON.parse(defaultServerString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The fallback runs only on null, meaning nothing was parsed. It takes defaultServers from
        // the cached encrypted init response and persists them through setDefaultServerMap.
        if (defaultServerMap == null) {
            try {
                String encodeServerInfo = PrefStore.getInstance().getString("pref_encode_server_response_key_6");
                InitResponse cached = JSON.parseObject(DesCipher.decryptString(encodeServerInfo), InitResponse.class);
                Map<String, List<String>> defaultServerMap = cached.getDefaultServers();
                setDefaultServerMap(defaultServerMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultServerMap;
    }

    public InitResponse getCachedInitResponse() {
        // The response stored by loadLocalConfig under this key is used when present. Otherwise
        // the bundled asset is decrypted instead.
        String encodeServerInfo = PrefStore.getInstance().getString("pref_encode_server_response_key_6");
        if (!TextUtils.isEmpty(encodeServerInfo)) {
            String serverInfo = DesCipher.decryptString(encodeServerInfo);
            return JSON.parseObject(serverInfo, InitResponse.class);
        }
        return getBundledInitResponse();
    }

    public InitResponse getBundledInitResponse() {
        // The asset holds the same encrypted format as the stored response, so both paths decrypt
        // and parse the same way.
        String serverResponse = AssetUtils.readAsset("server");
        return JSON.parseObject(DesCipher.decryptString(serverResponse), InitResponse.class);
    }

    public List<ServerBean> getServerList() {
        // The list is refilled only when the app's channel is in AdManager.enabledChannels.
        // Otherwise the in-memory list is returned unchanged, which is empty until setServerList
        // runs.
        String authCode = ChannelUtils.getChannel(Utils.getApp());
        if (AdManager.getInstance().enabledChannels.contains(authCode)) {
            try {
                if (serverList == null) {
                    serverList = new ArrayList<>();
                }
                if (serverList.isEmpty()) {
                    // Refill order: the stored server list first, and only when that preference is
                    // empty, the servers from the cached init response. If the stored list parses
                    // to empty, nothing else is tried.
                    String serverListTemp = PrefStore.getInstance().getString("pref_server_list_key_6");
                    if (!TextUtils.isEmpty(serverListTemp)) {
                        List<ServerBean> servers = JSON.parseArray(DesCipher.decryptString(serverListTemp), ServerBean.class);
                        if (servers != null && !servers.isEmpty()) {
                            serverList.clear();
                            serverList.addAll(servers);
                        }
                    } else {
                        String encodeServerInfo = PrefStore.getInstance().getString("pref_encode_server_response_key_6");
                        InitResponse cached = JSON.parseObject(DesCipher.decryptString(encodeServerInfo), InitResponse.class);
                        // setServerList also persists these servers, so later refills read them
                        // from the server-list key.
                        setServerList(cached.getServers());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return serverList;
    }

    public String getRegionCode() {
        // AE and IR each get their own code; every other country maps to "ALL".
        if (isAeRegion()) {
            return "AE";
        } else if (isIrRegion()) {
            return "IR";
        } else {
            return "ALL";
        }
    }

    public List<Integer> getTcpPorts() {
        // fastjson gives null for an absent preference, which the next line turns into an empty
        // list.
        List<Integer> ports = JSON.parseArray(PrefStore.getInstance().getString("pref_tcp_list_key_6"), Integer.class);
        if (ports == null) ports = new ArrayList<>();
        // A missing or empty list is replaced by 443 and 8080 and written back, so later calls
        // read the defaults from storage.
        if (ports.isEmpty()) {
            ports.add(443);
            ports.add(8080);
            saveTcpPorts(ports);
        }
        return ports;
    }

    public List<Integer> getUdpPorts() {
        List<Integer> ports = JSON.parseArray(PrefStore.getInstance().getString("pref_udp_list_key_6"), Integer.class);
        if (ports == null) ports = new ArrayList<>();
        // Defaults are 800 and 119, written back the same way as the TCP ports.
        if (ports.isEmpty()) {
            ports.add(800);
            ports.add(119);
            saveUdpPorts(ports);
        }
        return ports;
    }

    public int getInsVersion() {
        // 0 means unset. On the first call the value is derived and saved, and it is fixed from
        // then on.
        int insVersion = PrefStore.getInstance().getInt("pref_ins_ver_key", 0);
        if (insVersion == 0) {
            boolean enabled = AppManager.isEnabled();
            insVersion = AppInfo.getAppVersionCode();
            // For example, version code 57 with AppManager.isEnabled false stores 56. Every later
            // call returns 56, even after the version code changes.
            if (!enabled) insVersion = insVersion - 1;
            saveInsVersion(insVersion);
            return insVersion;
        }
        return insVersion;
    }

    public ServerBean getVipCurrentServer() {
        // Loaded lazily like the current server, but an empty preference is skipped. There is no
        // auto-select fallback and no fixed-IP override.
        if (currentVipServer == null) {
            try {
                String vipServerString = PrefStore.getInstance().getString("pref_encode_vip_current_server_key_6");
                if (!TextUtils.isEmpty(vipServerString)) {
                    currentVipServer = JSON.parseObject(DesCipher.decryptString(vipServerString), ServerBean.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return currentVipServer;
    }

    public List<ServerBean> getVipServerList() {
        // This mirrors getServerList, using the VIP list key and InitResponse.getVipServerList as
        // the fallback source.
        String authCode = ChannelUtils.getChannel(Utils.getApp());
        if (AdManager.getInstance().enabledChannels.contains(authCode)) {
            try {
                if (vipServerList == null) {
                    vipServerList = new ArrayList<>();
                }
                if (vipServerList.isEmpty()) {
                    String serverListTemp = PrefStore.getInstance().getString("pref_vip_server_list_key_6");
                    if (!TextUtils.isEmpty(serverListTemp)) {
                        List<ServerBean> servers = JSON.parseArray(DesCipher.decryptString(serverListTemp), ServerBean.class);
                        if (servers != null && !servers.isEmpty()) {
                            vipServerList.clear();
                            vipServerList.addAll(servers);
                        }
                    } else {
                        String encodeServerInfo = PrefStore.getInstance().getString("pref_encode_server_response_key_6");
                        InitResponse cached = JSON.parseObject(DesCipher.decryptString(encodeServerInfo), InitResponse.class);
                        List<ServerBean> vipServers = cached.getVipServerList();
                        setVipServerList(vipServers);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return vipServerList;
    }

    /**
     * Returns 0 whenever connectTime is 0 or both values are equal. Otherwise the larger value
     * picks which TimeUtils call is made.
     */
    public long getElapsedSeconds() {
        // For example, connectTime 1000 with disconnectTime 0 is a running session, timed from
        // connectTime until now. connectTime 1000 with disconnectTime 61000 is an ended one,
        // giving a span of 60000 ms, which is 60 seconds.
        if (disconnectTime < connectTime && connectTime > 0) {
            return TimeUtils.getTimeSpanByNow(connectTime, 1000);
        } else if (disconnectTime > connectTime && connectTime > 0) {
            return TimeUtils.getTimeSpan(disconnectTime, connectTime, 1000);
        } else {
            return 0;
        }
    }

    public void loadLocalConfig(boolean devMode, String encodeString) {
        // The flag defaults to true, so only the first call ever writes. Once it is cleared, later
        // calls do nothing and any new encodeString is ignored.
        boolean firstInit = PrefStore.getInstance().getBoolean("pref_config_first_init_key_6", true);
        if (firstInit) {
            Logger.d("load from internal server config...");
            // This stored string is what getCachedInitResponse and the server-list getters decrypt
            // later.
            PrefStore.getInstance().putString("pref_encode_server_response_key_6", encodeString);
            PrefStore.getInstance().putBoolean("pref_config_first_init_key_6", false);
            // Records where the configuration came from and when it was loaded, in two separate
            // keys.
            PrefStore.getInstance().putString("load_source", "data_load_from_local");
            PrefStore.getInstance().putLong("load_time", System.currentTimeMillis());
        }
    }

    public boolean isAutoConnecting() {
        return autoConnecting;
    }

    public boolean isConnectingVpn() {
        return connectingVpn;
    }

    public boolean isLoadingOrPinging() {
        // True while either a load or a ping is running.
        return isLoading() || isPinging();
    }

    public boolean isPinging() {
        return pinging;
    }
}
