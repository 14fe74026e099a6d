package com.evtator;

/**
 * One received alert: its message and the time it was posted.
 */
public class AlertHistory {
    String message;
    long time;
}
