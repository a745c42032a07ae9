/*
 * Plain bean that fastjson fills from the ip-api.com reply and that AppManager stores as JSON and
 * restores at startup. The public no-argument constructor and setters let fastjson build it, and
 * the property names must match the reply's keys. AppManager.getCountryCode uses countryCode as
 * its second choice of country.
 */
package com.free.base.bean;

/**
 * The ip-api.com JSON answer (query is the address).
 */
public class IPApiBean {
    private String query;
    private String city;
    private String countryCode;
    private String regionName;
    /**
     * Latitude and longitude in degrees; they stay 0 when absent from the JSON.
     */
    private double lat;
    private double lon;

    public IPApiBean() {
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
