/*
 * Carries the wanted ConnectState in a public field that, unlike the field in ConnectionEvent, is
 * not final.
 */
package com.free.allconnect.event;

import com.free.allconnect.service.AllStateService;

/**
 * Asks AllStateService, through EventBus, to publish the given connect state.
 */
public class SetConnectionStateEvent {
    public AllStateService.ConnectState connectState;

    public SetConnectionStateEvent(AllStateService.ConnectState connectState) {
        this.connectState = connectState;
    }
}
