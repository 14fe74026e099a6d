package com.evtator;

/**
 * One stop of a train: train number, station name and arrival time. Two stops are equal when
 * their station names are, so indexOf finds a station in a train's stops.
 */
public class StationTime {
    public String trainName;
    public String stationName;
    public String arrivalTime;

    public StationTime() {
    }

    public StationTime(String trainName, String stationName, String arrivalTime) {
        this.trainName = trainName;
        this.stationName = stationName;
        this.arrivalTime = arrivalTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StationTime)) {
            return false;
        }
        String other = ((StationTime) o).stationName;
        return stationName == null ? other == null : stationName.equals(other);
    }

    @Override
    public int hashCode() {
        return stationName == null ? 0 : stationName.hashCode();
    }
}
