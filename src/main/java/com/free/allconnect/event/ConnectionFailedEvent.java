package com.free.allconnect.event;

/**
 * Posted on EventBus when a connect attempt (every mode of an AUTO sequence) has failed.
 */
public class ConnectionFailedEvent {
}
