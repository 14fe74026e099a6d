/*
 * Serializable holder for one alert's station, route, train, departure time, days, creation time
 * and three flags.
 */
package com.evtator;

import java.io.Serializable;

public class AlertRecord implements Serializable{
    boolean isRepeat;
    String station;
    String route;
    String trainNo;
    String departureTime;
    String days;
    long createdTime;
    boolean isActive;
    boolean runsOnWeekend;
}
