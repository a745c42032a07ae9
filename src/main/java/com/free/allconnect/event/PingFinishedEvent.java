package com.free.allconnect.event;

/**
 * Posted on EventBus when LoadDataService has pinged the servers and chosen the current ones.
 */
public class PingFinishedEvent {
}
