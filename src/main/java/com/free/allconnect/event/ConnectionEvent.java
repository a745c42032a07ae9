/*
 * Wraps one ConnectState in a public final field that subscribers read directly; it cannot change
 * after the event is posted.
 */
package com.free.allconnect.event;

import com.free.allconnect.service.AllStateService;

/**
 * Posted on EventBus by AllStateService after each change of the merged connect state.
 */
public class ConnectionEvent {
    public final AllStateService.ConnectState connectState;

    public ConnectionEvent(AllStateService.ConnectState connectState) {
        this.connectState = connectState;
    }
}
