package com.evtator;

/**
 * A saved trains-between search: station names and ids, time window and the date it was saved.
 */
public class SavedRoute {
    public String fromStationName;
    public String toStationName;
    public String fromTime;
    public String toTime;
    public String fromStationId;
    public String toStationId;
    public String lastUpdatedDate;
}
