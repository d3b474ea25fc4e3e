/*
 * An empty Parcelable with no fields, so it can still be passed in a Parcel or Bundle.
 */
package com.valrelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Coupon slot of ValreLiaAuth; it carries no data yet.
 */
public class Coupon implements Parcelable {

    public Coupon() {
    }

    /**
     * Reads nothing, matching writeToParcel, which writes nothing; any field added later must be
     * written and read in the same order.
     */
    protected Coupon(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel source) {
            return new Coupon(source);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
}
