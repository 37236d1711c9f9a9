/*
 * Carries a place suggestion as three strings, fixed after construction, that Android can pass
 * between components as a Parcelable.
 */
package com.selbenia.qq.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place suggestion: a keyword within a city's district.
 */
public class SearchPlaceModel implements Parcelable {

    private String key;
    private String city;
    private String district;

    public SearchPlaceModel(String key, String city, String district) {
        this.key = key;
        this.city = city;
        this.district = district;
    }

    /**
     * Reads the fields in the order writeToParcel writes them (key, city, district); changing one
     * order without the other swaps the values on the way back.
     */
    private SearchPlaceModel(Parcel in) {
        key = in.readString();
        city = in.readString();
        district = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(city);
        dest.writeString(district);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild single instances and arrays from a
     * parcel.
     */
    public static final Parcelable.Creator<SearchPlaceModel> CREATOR = new Parcelable.Creator<SearchPlaceModel>() {
        @Override
        public SearchPlaceModel createFromParcel(Parcel in) {
            return new SearchPlaceModel(in);
        }

        @Override
        public SearchPlaceModel[] newArray(int size) {
            return new SearchPlaceModel[size];
        }
    };

    public String getKey() {
        return key;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
