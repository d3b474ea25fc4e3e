/*
 * Carries the fields of one payment request, such as user, order, channel, amounts, item text,
 * signatures and callback address, as a Parcelable so it can be passed inside an Intent or Bundle.
 * writeToParcel flattens the fields into a Parcel, and CREATOR rebuilds the object through the
 * private constructor, which calls readFromParcel. Both sides depend on one shared field order.
 */
package com.valrelia.android.helper;

import android.os.Parcel;
import android.os.Parcelable;

public class PayRequest implements Parcelable {

    /**
     * Leaves every String field null and every number at zero, so callers fill the public fields
     * directly after construction.
     */
    public PayRequest() {

    }

    /**
     * Used only by CREATOR, so a rebuilt object gets its fields solely from the Parcel.
     */
    private PayRequest(Parcel in) {
        this.readFromParcel(in);
    }

    public String uid;

    public String username;

    public String role;

    public String out_trade_no;

    public String channel_id;

    public String merchant_id;

    public String version;

    public int money;

    public int game_money;

    public String token;

    public String sign;

    public String game_id;

    public String zone_id;

    public long timestemp;

    public String item_name;

    public String item_desc;

    public String extension_info;

    public String orderSign;

    public String productId;

    public String notifyUrl;


    /**
     * Reads fields in exactly the order writeToParcel writes them. Note that sign comes after
     * extension_info, not at its declared position. If one method is reordered or gains a field
     * without the other, every later value shifts into the wrong field, or the wrong type is read.
     */
    private void readFromParcel(Parcel in) {
        uid = in.readString();
        username = in.readString();
        role = in.readString();
        out_trade_no = in.readString();
        channel_id = in.readString();
        merchant_id = in.readString();
        version = in.readString();
        money = in.readInt();
        game_money = in.readInt();
        token = in.readString();
        game_id = in.readString();
        zone_id = in.readString();
        timestemp = in.readLong();
        item_name = in.readString();
        item_desc = in.readString();
        extension_info = in.readString();
        sign = in.readString();
        orderSign = in.readString();
        productId = in.readString();
        notifyUrl = in.readString();
    }


    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor needing special marshalling.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(username);
        dest.writeString(role);
        dest.writeString(out_trade_no);
        dest.writeString(channel_id);
        dest.writeString(merchant_id);
        dest.writeString(version);
        dest.writeInt(money);
        dest.writeInt(game_money);
        dest.writeString(token);
        dest.writeString(game_id);
        dest.writeString(zone_id);
        dest.writeLong(timestemp);
        dest.writeString(item_name);
        dest.writeString(item_desc);
        dest.writeString(extension_info);
        dest.writeString(sign);
        dest.writeString(orderSign);
        dest.writeString(productId);
        dest.writeString(notifyUrl);
    }

    /**
     * Android looks up this static CREATOR by name when unparcelling. Without it, the class cannot
     * be read back from a Parcel.
     */
    public static final Creator<PayRequest> CREATOR = new Creator<PayRequest>() {
        @Override
        public PayRequest createFromParcel(Parcel in) {
            return new PayRequest(in);
        }

        @Override
        public PayRequest[] newArray(int size) {
            return new PayRequest[size];
        }
    };

}
