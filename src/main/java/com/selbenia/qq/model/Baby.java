/*
 * A baby record that can pass between Android components as a Parcelable. The private constructor
 * reads the fields in the same order that writeToParcel writes them, and CREATOR is the hook the
 * framework calls to rebuild an instance.
 */
package com.selbenia.qq.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sex 1 is a girl, anything else a boy. The birthday is shown as it is.
 */
public class Baby implements Parcelable {

    private String bid;
    private String name;
    private String birthday;
    private int sex;

    public Baby() {
    }

    /**
     * The reads must match writeToParcel field by field: bid, name, birthday, then sex. Reordering
     * one side alone shifts every later value into the wrong field.
     */
    private Baby(Parcel in) {
        bid = in.readString();
        name = in.readString();
        birthday = in.readString();
        sex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bid);
        dest.writeString(name);
        dest.writeString(birthday);
        dest.writeInt(sex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Baby> CREATOR = new Parcelable.Creator<Baby>() {
        @Override
        public Baby createFromParcel(Parcel in) {
            return new Baby(in);
        }

        @Override
        public Baby[] newArray(int size) {
            return new Baby[size];
        }
    };

    public String getBid() {
        return bid;
    }

    public String getName() {
        return name;
    }

    public String getBirthday() {
        return birthday;
    }

    public int getSex() {
        return sex;
    }
}
