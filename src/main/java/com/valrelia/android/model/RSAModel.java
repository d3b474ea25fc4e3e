/*
 * Carries the server's RSA key record between components as a Parcelable; callers use the no-arg
 * constructor and then set the public fields.
 */
package com.valrelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Server RSA key for password encryption: the hash, the PEM body of the public key (no header and
 * footer) and the timestamp.
 */
public class RSAModel implements Parcelable {
    public String hash;
    public String key;
    /**
     * An int, so it is written and read with writeInt and readInt; changing its type means
     * changing both sides.
     */
    public int timestamp;

    public RSAModel() {
    }

    /**
     * Reads hash, key and timestamp in the same order writeToParcel writes them.
     */
    protected RSAModel(Parcel in) {
        this.hash = in.readString();
        this.key = in.readString();
        this.timestamp = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.hash);
        dest.writeString(this.key);
        dest.writeInt(this.timestamp);
    }

    public static final Creator<RSAModel> CREATOR = new Creator<RSAModel>() {
        @Override
        public RSAModel createFromParcel(Parcel source) {
            return new RSAModel(source);
        }

        @Override
        public RSAModel[] newArray(int size) {
            return new RSAModel[size];
        }
    };

    @Override
    public String toString() {
        return "RSAModel [hash=" + hash + ", key=" + key + ", timestamp=" + timestamp + "]";
    }
}
