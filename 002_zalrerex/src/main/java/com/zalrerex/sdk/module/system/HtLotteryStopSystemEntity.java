/*
 * Holds the result of a lottery as four strings: xid, time, launchName and nickname. writeToParcel
 * and the protected Parcel constructor move these fields in one fixed order: xid, time,
 * launchName, nickname. Parcel stores no field names, so reordering either side would swap values
 * between fields when unparceling. Instances are plain objects, so release does nothing.
 */
package com.zalrerex.sdk.module.system;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrerex.sdk.module.HtBaseMessageEntity;

/**
 * 抽奖结果的实体
 */
public class HtLotteryStopSystemEntity extends HtBaseMessageEntity implements Parcelable {
    private String xid;
    private String time;
    private String launchName;
    private String nickname;

    public HtLotteryStopSystemEntity() {

    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLaunchName() {
        return launchName;
    }

    public void setLaunchName(String launchName) {
        this.launchName = launchName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Returns 0 because the contents include no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.xid);
        dest.writeString(this.time);
        dest.writeString(this.launchName);
        dest.writeString(this.nickname);
    }

    protected HtLotteryStopSystemEntity(Parcel in) {
        this.xid = in.readString();
        this.time = in.readString();
        this.launchName = in.readString();
        this.nickname = in.readString();
    }

    /**
     * Android calls createFromParcel to restore an entity and newArray to allocate arrays when
     * unparceling.
     */
    public static final Creator<HtLotteryStopSystemEntity> CREATOR = new Creator<HtLotteryStopSystemEntity>() {
        @Override
        public HtLotteryStopSystemEntity createFromParcel(Parcel source) {
            return new HtLotteryStopSystemEntity(source);
        }

        @Override
        public HtLotteryStopSystemEntity[] newArray(int size) {
            return new HtLotteryStopSystemEntity[size];
        }
    };

    @Override
    public void release() {

    }
}
