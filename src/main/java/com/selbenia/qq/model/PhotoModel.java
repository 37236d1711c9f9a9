/*
 * Mutable photo data with a setter for every field, passable in Intents and Bundles as a
 * Parcelable. writeToParcel and the private Parcel constructor move the nine fields in one fixed
 * order. CREATOR rebuilds instances from that order and builds typed arrays of them.
 */
package com.selbenia.qq.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo on its way through the picking, filtering and sending screens. Latitude, longitude and
 * altitude are kept as text.
 */
public class PhotoModel implements Parcelable {

    private String pid;
    private String cutPhotoPath;
    private String place;
    private String label;
    private String note;
    private long time;
    private String latitude;
    private String longitude;
    private String altitude;

    public PhotoModel() {
    }

    /**
     * The reads must match writeToParcel one for one: pid, cutPhotoPath, place, label, note, time,
     * then the three location strings. Inserting a field on one side only corrupts every value
     * after it.
     */
    private PhotoModel(Parcel in) {
        pid = in.readString();
        cutPhotoPath = in.readString();
        place = in.readString();
        label = in.readString();
        note = in.readString();
        // time is the only non-string field, so readLong has to sit at the same point where
        // writeLong was called, between note and latitude.
        time = in.readLong();
        latitude = in.readString();
        longitude = in.readString();
        altitude = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pid);
        dest.writeString(cutPhotoPath);
        dest.writeString(place);
        dest.writeString(label);
        dest.writeString(note);
        dest.writeLong(time);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(altitude);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    public static final Parcelable.Creator<PhotoModel> CREATOR = new Parcelable.Creator<PhotoModel>() {
        @Override
        public PhotoModel createFromParcel(Parcel in) {
            return new PhotoModel(in);
        }

        @Override
        public PhotoModel[] newArray(int size) {
            return new PhotoModel[size];
        }
    };

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getCutPhotoPath() {
        return cutPhotoPath;
    }

    public void setCutPhotoPath(String cutPhotoPath) {
        this.cutPhotoPath = cutPhotoPath;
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

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * These accessors read and write the longitude field, and callers use them under these names.
     */
    public String getLogitude() {
        return longitude;
    }

    public void setLogitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }
}
