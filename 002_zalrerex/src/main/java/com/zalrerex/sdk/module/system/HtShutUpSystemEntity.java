/*
 * Carries the xid and nickname of a muted user through a Parcel as two strings, written by
 * writeToParcel and read back by the protected constructor in that same order. Either may be null,
 * since writeString and readString carry null through. release is empty because these objects are
 * not pooled.
 */
package com.zalrerex.sdk.module.system;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrerex.sdk.module.HtBaseMessageEntity;

/**
 * 通知：用户被禁言
 */
public class HtShutUpSystemEntity extends HtBaseMessageEntity implements Parcelable {
    private String xid;
    private String nickname;

    public HtShutUpSystemEntity() {

    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.xid);
        dest.writeString(this.nickname);
    }

    protected HtShutUpSystemEntity(Parcel in) {
        this.xid = in.readString();
        this.nickname = in.readString();
    }

    /**
     * Android looks up this CREATOR field to rebuild instances and arrays when unparceling.
     */
    public static final Creator<HtShutUpSystemEntity> CREATOR = new Creator<HtShutUpSystemEntity>() {
        @Override
        public HtShutUpSystemEntity createFromParcel(Parcel source) {
            return new HtShutUpSystemEntity(source);
        }

        @Override
        public HtShutUpSystemEntity[] newArray(int size) {
            return new HtShutUpSystemEntity[size];
        }
    };

    @Override
    public void release() {

    }
}
