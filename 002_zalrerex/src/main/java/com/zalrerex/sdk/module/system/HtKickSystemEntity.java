/*
 * Carries the xid and nickname of a kicked user as a Parcelable message entity. writeToParcel
 * writes xid then nickname, and the Parcel constructor reads them back in the same order, so
 * adding a field means changing both together. release does nothing because these objects are not
 * pooled.
 */
package com.zalrerex.sdk.module.system;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrerex.sdk.module.HtBaseMessageEntity;

/**
 * 用户被踢的系统消息实体
 */
public class HtKickSystemEntity extends HtBaseMessageEntity implements Parcelable {
    private String xid;
    private String nickname;

    public HtKickSystemEntity() {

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

    /**
     * Returns 0 because no file descriptors are written to the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.xid);
        dest.writeString(this.nickname);
    }

    protected HtKickSystemEntity(Parcel in) {
        this.xid = in.readString();
        this.nickname = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Creator<HtKickSystemEntity> CREATOR = new Creator<HtKickSystemEntity>() {
        @Override
        public HtKickSystemEntity createFromParcel(Parcel source) {
            return new HtKickSystemEntity(source);
        }

        @Override
        public HtKickSystemEntity[] newArray(int size) {
            return new HtKickSystemEntity[size];
        }
    };

    @Override
    public void release() {

    }
}
