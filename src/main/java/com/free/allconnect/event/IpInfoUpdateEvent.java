package com.free.allconnect.event;

/**
 * Posted on EventBus after a lookup service answered and AppManager holds its new IP bean.
 */
public class IpInfoUpdateEvent {
}
