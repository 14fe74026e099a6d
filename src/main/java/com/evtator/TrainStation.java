package com.evtator;

/**
 * Plain data holder. The timestamp is boxed, so it may be null.
 */
public class TrainStation {
    public double radius;
    public double latitude;
    public double longitude;
    public String url;
    public String name;
    public String type;
    public Long timestamp;
}
