package com.free.base.event;

/**
 * EventBus event: the connection report is wanted.
 */
public class ReportEvent {
}
