package com.free.allconnect.event;

/**
 * Posted on EventBus when OpenVPN reports that it cannot open the TUN device.
 */
public class CannotOpenTunEvent {
}
