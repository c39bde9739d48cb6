/*
 * Plain holders for the activity list: ActivitiesBean keeps one ride's values as text, and
 * LocationBean keeps one track point. MyListViewAdapters reads them to fill a row and to rebuild
 * the track JSON for the detail screen.
 */
package com.ixdelor.skywalker.map;

import java.util.List;

/**
 * 活动列表的数据
 */
public class ActivitiesInfo {

    /**
     * One ride of the list, read from one row of the gpsinfo table. timeInterval is in epoch
     * seconds and time in seconds.
     */
    public static class ActivitiesBean {
        private String timeInterval;
        /**
         * Text of a number; the list parses it with Double.valueOf and shows one decimal, so
         * "3.46" shows as "3.5 km".
         */
        private String distance;
        /**
         * The list parses it with Integer.valueOf, so it must be a whole number of seconds; "12.5"
         * would throw.
         */
        private String time;
        /**
         * Like avgSpeed, it is not parsed by the list; it is only passed on to the detail screen
         * as text.
         */
        private String topSpeed;
        private String avgSpeed;
        // Stays null when the row has no location column.
        private List<LocationBean> location;

        public String getTimeInterval() {
            return timeInterval;
        }

        public void setTimeInterval(String timeInterval) {
            this.timeInterval = timeInterval;
        }

        public String getDistance() {
            return distance;
        }

        public void setDistance(String distance) {
            this.distance = distance;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getTopSpeed() {
            return topSpeed;
        }

        public void setTopSpeed(String topSpeed) {
            this.topSpeed = topSpeed;
        }

        public String getAvgSpeed() {
            return avgSpeed;
        }

        public void setAvgSpeed(String avgSpeed) {
            this.avgSpeed = avgSpeed;
        }

        public List<LocationBean> getLocation() {
            return location;
        }

        public void setLocation(List<LocationBean> location) {
            this.location = location;
        }

        /**
         * One track point (经纬度和海拔).
         */
        public static class LocationBean {
            /**
             * Each coordinate is text; the adapter turns all three into doubles when it rebuilds
             * the track JSON, so each must parse as a number.
             */
            private String altitude;
            private String latitude;
            private String longitude;

            public String getAltitude() {
                return altitude;
            }

            public void setAltitude(String altitude) {
                this.altitude = altitude;
            }

            public String getLatitude() {
                return latitude;
            }

            public void setLatitude(String latitude) {
                this.latitude = latitude;
            }

            public String getLongitude() {
                return longitude;
            }

            public void setLongitude(String longitude) {
                this.longitude = longitude;
            }
        }
    }
}
