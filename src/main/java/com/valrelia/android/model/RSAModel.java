package com.valrelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Server RSA key for password encryption: a = hash, b = PEM body of the public key (no header and
 * footer), c = timestamp.
 */
public class RSAModel implements Parcelable {
    public String a;
    public String b;
    public int c;

    public RSAModel() {
    }

    protected RSAModel(Parcel in) {
        this.a = in.readString();
        this.b = in.readString();
        this.c = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.a);
        dest.writeString(this.b);
        dest.writeInt(this.c);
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
        return "RSAModel [hash=" + a + ", key=" + b + ", timestamp=" + c + "]";
    }
}
