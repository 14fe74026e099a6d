package com.evtator;

/**
 * One station of the station list. Latitude and longitude are strings, "null" when unknown.
 */
public class StationInfo {
    public int id;
    public String name;
    public String latitude;
    public String longitude;
}
