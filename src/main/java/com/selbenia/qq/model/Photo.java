/*
 * A plain photo record with a getter and setter for every field: id, place, label, note, a long
 * time, and a location stored as double latitude and longitude plus an integer altitude.
 */
package com.selbenia.qq.model;

public class Photo {

    private String pid;
    private String place;
    private String label;
    private String note;
    private long time;
    private double latitude;
    private double longitude;
    /**
     * A whole number here, while PhotoModel holds latitude, longitude and altitude all as strings,
     * so moving data between the two types needs parsing or formatting.
     */
    private int altitude;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }
}
