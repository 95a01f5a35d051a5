/*
 * Holds one scheduled notification, with a Parcelable form so it can travel in an intent extra.
 * The Parcel constructor reads the fields in exactly the order writeToParcel writes them. Adding,
 * removing or reordering a field on one side without the other shifts every later value.
 */
package com.ixlevan.sigma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A scheduled local notification. Stored by Gson in preferences and carried by the alarm's
 * intent as a Parcelable.
 */
public class _FFLocalNotification implements Parcelable {
    /**
     * Gson uses these field names as JSON keys, so renaming one makes notifications saved earlier
     * load that field at its default.
     */
    public int notification_id;
    public String channel_id;
    public String title;
    public String content;
    public long time_ms;
    public int repeat_interval_ms;
    public int repeat_times;
    public String uri;
    public int notify_type;

    /**
     * Used when a notification is built field by field, as the boot test does.
     */
    public _FFLocalNotification() {
    }

    protected _FFLocalNotification(Parcel in) {
        notification_id = in.readInt();
        channel_id = in.readString();
        title = in.readString();
        content = in.readString();
        time_ms = in.readLong();
        repeat_interval_ms = in.readInt();
        repeat_times = in.readInt();
        uri = in.readString();
        notify_type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(notification_id);
        dest.writeString(channel_id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeLong(time_ms);
        dest.writeInt(repeat_interval_ms);
        dest.writeInt(repeat_times);
        dest.writeString(uri);
        dest.writeInt(notify_type);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<_FFLocalNotification> CREATOR = new Creator<_FFLocalNotification>() {
        @Override
        public _FFLocalNotification createFromParcel(Parcel in) {
            return new _FFLocalNotification(in);
        }

        @Override
        public _FFLocalNotification[] newArray(int size) {
            return new _FFLocalNotification[size];
        }
    };
}
