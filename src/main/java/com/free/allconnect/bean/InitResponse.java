/*
 * Holds the initialization config that fastjson fills from a JSON response: server lists, default
 * and auto-mode server maps, proxy settings, port lists, ad settings and a minimum version.
 * Annotated fields take the JSON key given in @JSONField, and the rest use their own property
 * names as keys. Accessors only store and return references, so callers share the same lists and
 * maps.
 */
package com.free.allconnect.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.free.ads.bean.ContentAdsConfig;
import com.free.ads.bean.FamilyAdsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InitResponse {

    /**
     * Read from the "auto" key, where each key maps to a list of strings. The field stays null
     * when the key is absent.
     */
    @JSONField(name = "auto")
    private Map<String, List<String>> autoModeMap;

    /**
     * Filled from the "default_server2" key; null when the response lacks it.
     */
    @JSONField(name = "default_server2")
    private Map<String, List<String>> defaultServers;

    @JSONField(name = "smart_proxy")
    private List<String> smartProxy;

    @JSONField(name = "proxy_allow")
    protected List<String> proxyAllow;

    @JSONField(name = "proxy_port")
    private Map<String, String> proxyPort;

    /**
     * Ports come from the "tcp" key and are typed as ArrayList rather than List, so the getter and
     * setter use that concrete type too.
     */
    @JSONField(name = "tcp")
    private ArrayList<Integer> tcpPorts;

    @JSONField(name = "udp")
    private ArrayList<Integer> udpPorts;

    /**
     * Read from the "set_location" key; this int field stays 0 when the key is missing.
     */
    @JSONField(name = "set_location")
    private int adLocation;

    @JSONField(name = "msg_interval")
    private int msgInterval;

    /**
     * Entries are parsed with ServerBean's own key mapping, such as country_name and alisa_name.
     */
    @JSONField(name = "vip_servers")
    private List<ServerBean> vipServerList;

    @JSONField(name = "ads_config")
    private ContentAdsConfig contentAdsConfig;

    @JSONField(name = "family_config")
    private FamilyAdsConfig familyAdsConfig;
    /**
     * method, config and tester carry no annotation, so their JSON keys are the property names
     * themselves.
     */
    private String method;
    private ConfigBean config;
    private List<String> tester;

    /**
     * Stays -1 when "min_version" is absent, which keeps a missing value apart from an explicit 0.
     */
    @JSONField(name = "min_version")
    private int minVersion = -1;

    /**
     * The underscore name, together with getTest_url and setTest_url, keeps the property, and so
     * the JSON key, as test_url.
     */
    private String test_url;

    public int getAdLocation() {
        return adLocation;
    }

    public Map<String, List<String>> getAutoModeMap() {
        return autoModeMap;
    }

    public ConfigBean getConfig() {
        return config;
    }

    public ContentAdsConfig getContentAdsConfig() {
        return contentAdsConfig;
    }

    public Map<String, List<String>> getDefaultServers() {
        return defaultServers;
    }

    public FamilyAdsConfig getFamilyAdsConfig() {
        return familyAdsConfig;
    }

    public String getMethod() {
        return method;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public int getMsgInterval() {
        return msgInterval;
    }

    public List<String> getProxyAllow() {
        return proxyAllow;
    }

    public Map<String, String> getProxyPort() {
        return proxyPort;
    }

    /**
     * Declared among the accessors but mapped like the other unannotated fields, under the key
     * "servers".
     */
    private List<ServerBean> servers;

    public List<ServerBean> getServers() {
        return servers;
    }

    public List<String> getSmartProxy() {
        return smartProxy;
    }

    public ArrayList<Integer> getTcpPorts() {
        return tcpPorts;
    }

    public String getTest_url() {
        return test_url;
    }

    public List<String> getTester() {
        return tester;
    }

    public ArrayList<Integer> getUdpPorts() {
        return udpPorts;
    }

    public List<ServerBean> getVipServerList() {
        return vipServerList;
    }

    public void setAdLocation(int adLocation) {
        this.adLocation = adLocation;
    }

    public void setAutoModeMap(Map<String, List<String>> autoModeMap) {
        this.autoModeMap = autoModeMap;
    }

    public void setConfig(ConfigBean config) {
        this.config = config;
    }

    public void setContentAdsConfig(ContentAdsConfig contentAdsConfig) {
        this.contentAdsConfig = contentAdsConfig;
    }

    public void setDefaultServers(Map<String, List<String>> defaultServers) {
        this.defaultServers = defaultServers;
    }

    public void setFamilyAdsConfig(FamilyAdsConfig familyAdsConfig) {
        this.familyAdsConfig = familyAdsConfig;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    public void setMsgInterval(int msgInterval) {
        this.msgInterval = msgInterval;
    }

    public void setProxyAllow(List<String> proxyAllow) {
        this.proxyAllow = proxyAllow;
    }

    public void setProxyPort(Map<String, String> proxyPort) {
        this.proxyPort = proxyPort;
    }


    public void setServers(List<ServerBean> servers) {
        this.servers = servers;
    }

    public void setSmartProxy(List<String> smartProxy) {
        this.smartProxy = smartProxy;
    }

    public void setTcpPorts(ArrayList<Integer> tcpPorts) {
        this.tcpPorts = tcpPorts;
    }

    public void setTest_url(String test_url) {
        this.test_url = test_url;
    }

    public void setTester(List<String> tester) {
        this.tester = tester;
    }

    public void setUdpPorts(ArrayList<Integer> udpPorts) {
        this.udpPorts = udpPorts;
    }

    public void setVipServerList(List<ServerBean> vipServerList) {
        this.vipServerList = vipServerList;
    }
}
