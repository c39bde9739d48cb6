package com.ixdelor.skywalker.map;

/**
 * One stored ride, one row of the gpsinfo table. Every value is kept as a string, as GPSActivity
 * builds it: location is the JSON text of the track points, timeInterval the start in epoch
 * seconds, time the ride length in seconds, distance in km and the speeds in km/h.
 */
public class GPSInfo {
    private String location;
    private String timeInterval;
    private String distance;
    private String time;
    private String topSpeed;
    private String avgSpeed;

    /**
     * Used by the delete paths, which only set the timeInterval.
     */
    public GPSInfo() {
    }

    public GPSInfo(String location, String timeInterval, String distance, String time,
                   String topSpeed, String avgSpeed) {
        this.location = location;
        this.timeInterval = timeInterval;
        this.distance = distance;
        this.time = time;
        this.topSpeed = topSpeed;
        this.avgSpeed = avgSpeed;
    }

    public String getLocation() {
        return location;
    }

    public String getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(String timeInterval) {
        this.timeInterval = timeInterval;
    }

    public String getDistance() {
        return distance;
    }

    public String getTime() {
        return time;
    }

    public String getTopSpeed() {
        return topSpeed;
    }

    public String getAvgSpeed() {
        return avgSpeed;
    }
}
