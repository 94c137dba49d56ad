/*
 * Carries a service call's output bytes and their length through a Parcel. writeToParcel and
 * readFromParcel must keep the same order, array first and length second. CREATOR builds each copy
 * by running readFromParcel on a fresh object. len is a separate field, so whoever fills buffer
 * must also set len.
 */
package com.pos.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the bytes that a service call hands back, and their length.
 */
public class PosByteArray implements Parcelable {
    public byte[] buffer;
    public int len;

    public PosByteArray() {
    }

    public void readFromParcel(Parcel in) {
        buffer = in.createByteArray();
        len = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(buffer);
        dest.writeInt(len);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PosByteArray> CREATOR = new Creator<PosByteArray>() {
        public PosByteArray createFromParcel(Parcel in) {
            PosByteArray array = new PosByteArray();
            array.readFromParcel(in);
            return array;
        }

        public PosByteArray[] newArray(int size) {
            return new PosByteArray[size];
        }
    };
}
