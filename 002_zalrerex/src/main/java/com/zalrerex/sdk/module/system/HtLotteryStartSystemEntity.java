/*
 * Holds the nickname for a lottery-start message and passes it through a Parcel as a single
 * string, written by writeToParcel and read back by the protected constructor. release is empty
 * because these instances are created with new and not pooled.
 */
package com.zalrerex.sdk.module.system;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrerex.sdk.module.HtBaseMessageEntity;

/**
 * 开始抽奖的实体
 */
public class HtLotteryStartSystemEntity extends HtBaseMessageEntity implements Parcelable {
    private String nickname;

    public HtLotteryStartSystemEntity() {

    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Returns 0 since the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.nickname);
    }

    protected HtLotteryStartSystemEntity(Parcel in) {
        this.nickname = in.readString();
    }

    /**
     * Lets Android recreate the entity from a Parcel and build typed arrays of it.
     */
    public static final Creator<HtLotteryStartSystemEntity> CREATOR = new Creator<HtLotteryStartSystemEntity>() {
        @Override
        public HtLotteryStartSystemEntity createFromParcel(Parcel source) {
            return new HtLotteryStartSystemEntity(source);
        }

        @Override
        public HtLotteryStartSystemEntity[] newArray(int size) {
            return new HtLotteryStartSystemEntity[size];
        }
    };

    @Override
    public void release() {

    }
}
