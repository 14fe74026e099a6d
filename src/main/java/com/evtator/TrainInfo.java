package com.evtator;

/**
 * One train: a row of the trains-between list (number, start and stop station and time, runs on
 * weekend "y"/"n") or of an arrival/departure board (destination, type, time, platform).
 */
public class TrainInfo {
    public String trainName;
    public String startStation;
    public String stopStation;
    public String startTime;
    public String stopTime;
    public String runsOnWeekend;
    public String destination;
    public String type;
    public String time;
    public String platform;
}
