package com.free.allconnect.bean;

/**
 * The "config" object of the init response. Nothing in the app reads its contents.
 */
public class ConfigBean {
}
