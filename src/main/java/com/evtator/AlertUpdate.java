package com.evtator;

/**
 * The last station a tracked train was seen at, when it was first seen there, and whether its
 * long stop there has been reported.
 */
public class AlertUpdate {
    String lastStation;
    long time;
    boolean delayAlerted;
}
