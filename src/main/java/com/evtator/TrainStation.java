package com.evtator;

/**
 * Plain data holder. The road distance is boxed, so it may be null.
 */
public class TrainStation {
    public double distance;
    public double latitude;
    public double longitude;
    public String url;
    public String name;
    public String type;
    public Long roadDistance;
    public String distanceText;
    public String duration;
}
