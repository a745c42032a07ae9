/*
 * Plain bean that fastjson fills from the ipinfo.io reply and that AppManager stores as JSON and
 * restores at startup. The public no-argument constructor and setters let fastjson build it, and
 * the property names must match the reply's keys. country is the first choice in
 * AppManager.getCountryCode.
 */
package com.free.base.bean;

/**
 * The ipinfo.io JSON answer (ip, city, region, country, loc "lat,lon", postal).
 */
public class IPBean {
    private String ip;
    private String city;
    private String region;
    private String country;
    /**
     * One string of the form "lat,lon", not parsed here; a reader must split it on the comma.
     */
    private String loc;
    private String postal;

    public IPBean() {
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public String getPostal() {
        return postal;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }
}
