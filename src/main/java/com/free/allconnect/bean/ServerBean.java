/*
 * Describes one connectable server that is parsed from JSON and shown as a level-1 child row under
 * a CountryBean in an expandable list. Besides the connection data (host, port, UDP flag, password
 * and seeds), it holds measurement results such as ping time, reachability and socket connect
 * time, which callers write through setters. Two beans count as equal when their hosts match, and
 * clone copies only a subset of the fields.
 */
package com.free.allconnect.bean;

import android.text.TextUtils;
import android.widget.ImageView;

import com.alibaba.fastjson.annotation.JSONField;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.free.allconnect.R;
import com.free.base.utils.FlagUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Extends the raw AbstractExpandableItem type, so no child type is declared; getLevel returning 1
 * places it below the country rows.
 */
public class ServerBean extends AbstractExpandableItem implements MultiItemEntity {

    /**
     * TYPE_COUNTRY matches CountryBean.getItemType, which returns 0, while this class reports
     * TYPE_CITY.
     */
    public static final int TYPE_COUNTRY = 0;
    public static final int TYPE_CITY = 1;

    /**
     * The JSON keys "country_name" and "alisa_name" fill countryName and aliaName.
     */
    @JSONField(name = "country_name")
    private String countryName;

    @JSONField(name = "alisa_name")
    private String aliaName;

    private int load;
    private String country;
    private String host;
    private long pingTime;
    private long pingTimestamp;
    private int port;
    private boolean isUdp;
    private String password;
    private boolean premium;
    /**
     * Until a measurement is written, a server reads as unreachable and both timing fields hold
     * 1000.
     */
    private boolean reachable = false;
    private long reachableTime = 1000;
    private long socketConnectTime = 1000;
    private boolean socketCanConnected;
    private String seeds;

    @Override
    public ServerBean clone() {
        // Copies country, host, load, pingTime, port and the UDP flag. countryName, alias,
        // password, premium, seeds, pingTimestamp and the reachability and socket fields keep
        // their defaults in the copy, so for example reachableTime reads 1000.
        ServerBean serverBean = new ServerBean();
        serverBean.setCountry(this.country);
        serverBean.setHost(this.host);
        serverBean.setLoad(this.load);
        serverBean.setPingTime(this.pingTime);
        serverBean.setPort(this.port);
        serverBean.setUdp(this.isUdp);
        return serverBean;
    }

    @Override
    public boolean equals(Object obj) {
        // Matching hosts make two beans equal regardless of their other fields; otherwise the
        // result of super.equals applies. The other bean's host is dereferenced, so it must be
        // non-null.
        if (obj instanceof ServerBean) {
            String host = ((ServerBean) obj).getHost();
            if (host.equals(this.getHost())) {
                return true;
            }
        }
        return super.equals(obj);
    }

    public String getAliaName() {
        return aliaName;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryName() {
        return countryName;
    }

    public long getDelayTime() {
        // Returns the same value as getPingTime; this class has no separate delay measurement.
        return pingTime;
    }

    public String getHost() {
        return host;
    }

    @Override
    public int getItemType() {
        return TYPE_CITY;
    }

    @Override
    public int getLevel() {
        return 1;
    }

    public int getLoad() {
        return load;
    }

    public String getPassword() {
        return password;
    }

    public long getPingTime() {
        return pingTime;
    }

    public long getPingTimestamp() {
        return pingTimestamp;
    }

    public int getPort() {
        return port;
    }

    public long getReachableTime() {
        return reachableTime;
    }

    public String getSeeds() {
        // A null or empty seeds string falls back to host.
        return TextUtils.isEmpty(seeds) ? this.host : seeds;
    }

    public long getSocketConnectTime() {
        return socketConnectTime;
    }

    public void inflateCountryFlag(ImageView imageView) {
        try {
            // Loads the flag the same way as CountryBean: a placeholder shows while loading, and
            // the default flag is set directly if building the request throws.
            RequestCreator request = Picasso.get().load(FlagUtils.getFlagUrl(country));
            request.placeholder(R.drawable.default_flag);
            request.into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
            imageView.setImageResource(R.drawable.default_flag);
        }
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isReachable() {
        return reachable;
    }

    public boolean isSocketCanConnected() {
        return socketCanConnected;
    }

    public boolean isUdp() {
        return isUdp;
    }

    public void setAliaName(String aliaName) {
        this.aliaName = aliaName;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPingTime(long pingTime) {
        this.pingTime = pingTime;
    }

    public void setPingTimestamp(long pingTimestamp) {
        this.pingTimestamp = pingTimestamp;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public void setReachableTime(long reachableTime) {
        this.reachableTime = reachableTime;
    }

    public void setSeeds(String seeds) {
        this.seeds = seeds;
    }

    public void setSocketCanConnected(boolean socketCanConnected) {
        this.socketCanConnected = socketCanConnected;
    }

    public void setSocketConnectTime(long socketConnectTime) {
        this.socketConnectTime = socketConnectTime;
    }

    public void setUdp(boolean udp) {
        isUdp = udp;
    }

    @Override
    public String toString() {
        // Starts and ends with a newline, so consecutive beans print on separate lines; port is
        // wrapped in quotes like the string fields.
        return "\nServerBean{" +
                "load=" + load +
                ", country='" + country + '\'' +
                ", countryName='" + countryName + '\'' +
                ", host='" + host + '\'' +
                ", pingTime=" + pingTime +
                ", pingTimestamp=" + pingTimestamp +
                ", port='" + port + '\'' +
                ", isUdp=" + isUdp +
                "}\n";
    }
}
