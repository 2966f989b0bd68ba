/*
 * A parcelable pair of a path string and a duration, which lets the values travel between Android
 * components inside a Parcel.
 */
package com.prinorix.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoPart implements Parcelable {

    private String mPath;
    private long mDuration;

    public VideoPart(String path, long duration) {
        mPath = path;
        mDuration = duration;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, path first and then duration.
     * If one order changes without the other, the parcel is misread.
     */
    public VideoPart(Parcel in) {
        mPath = in.readString();
        mDuration = in.readLong();
    }

    public String getPath() {
        return mPath;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Android looks up this static CREATOR field to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<VideoPart> CREATOR = new Creator<VideoPart>() {
        @Override
        public VideoPart createFromParcel(Parcel in) {
            return new VideoPart(in);
        }

        @Override
        public VideoPart[] newArray(int size) {
            return new VideoPart[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath);
        dest.writeLong(mDuration);
    }
}
