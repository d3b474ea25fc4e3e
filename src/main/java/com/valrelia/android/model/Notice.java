/*
 * Holds one login notice as received, with read-only getters whose names differ from the field
 * names, and copies itself through a Parcel. The ten fields are set once, by the full constructor
 * or by reading a Parcel, and are never changed afterwards.
 */
package com.valrelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Login notice from the server. has_notice is the switch (1 = show), open_login tells whether the
 * notice may be closed (1 = back allowed), type is the content type (1 text, 2 image).
 */
public class Notice implements Parcelable {
    private int code;
    private String message;
    private int open_login;
    private int has_notice;
    private String title;
    private int type;
    private String image_url;
    private String content;
    private long start_time;
    private long end_time;

    /**
     * Takes the values in field order without any check, so null strings and zero numbers are kept
     * as given.
     */
    public Notice(int code, String message, int open_login, int has_notice, String title, int type,
                  String image_url, String content, long start_time, long end_time) {
        this.code = code;
        this.message = message;
        this.open_login = open_login;
        this.has_notice = has_notice;
        this.title = title;
        this.type = type;
        this.image_url = image_url;
        this.content = content;
        this.start_time = start_time;
        this.end_time = end_time;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with ints, strings and
     * longs mixed. Moving or adding a field on one side only shifts every later read.
     */
    protected Notice(Parcel in) {
        this.code = in.readInt();
        this.message = in.readString();
        this.open_login = in.readInt();
        this.has_notice = in.readInt();
        this.title = in.readString();
        this.type = in.readInt();
        this.image_url = in.readString();
        this.content = in.readString();
        this.start_time = in.readLong();
        this.end_time = in.readLong();
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns open_login, the may-close flag, under the name getCanBack.
     */
    public int getCanBack() {
        return open_login;
    }

    /**
     * Returns has_notice, the show switch.
     */
    public int getSwitch() {
        return has_notice;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns type: 1 for text, 2 for image.
     */
    public int getContentType() {
        return type;
    }

    public String getImageUrl() {
        return image_url;
    }

    public String getContent() {
        return content;
    }

    /**
     * Kept as given; nothing here compares it with the current time.
     */
    public long getStartTime() {
        return start_time;
    }

    public long getEndTime() {
        return end_time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.message);
        dest.writeInt(this.open_login);
        dest.writeInt(this.has_notice);
        dest.writeString(this.title);
        dest.writeInt(this.type);
        dest.writeString(this.image_url);
        dest.writeString(this.content);
        dest.writeLong(this.start_time);
        dest.writeLong(this.end_time);
    }

    public static final Creator<Notice> CREATOR = new Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel source) {
            return new Notice(source);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };

    /**
     * Prints the raw field names, not the getter names, so open_login and has_notice appear here
     * instead of can-back and switch.
     */
    @Override
    public String toString() {
        return "Notice [code=" + code + ", message=" + message + ", open_login=" + open_login + ", has_notice="
                + has_notice + ", title=" + title + ", type=" + type + ", image_url=" + image_url + ", content="
                + content + ", start_time=" + start_time + ", end_time=" + end_time + "]";
    }
}
