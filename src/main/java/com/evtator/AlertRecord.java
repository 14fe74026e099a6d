package com.evtator;

import java.io.Serializable;

/**
 * Serializable so a record can be written out or passed as one object.
 */
public class AlertRecord implements Serializable{
    boolean isFavorite;
    String trainNumber;
    String fromStation;
    String toStation;
    String departureTime;
    String note;
    long durationMillis;
    boolean isActive;
    boolean isNotified;
}
