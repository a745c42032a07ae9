package com.free.ads.bean;

/**
 * Product family config from the server; it is only stored.
 */
public class FamilyAdsConfig {
}
