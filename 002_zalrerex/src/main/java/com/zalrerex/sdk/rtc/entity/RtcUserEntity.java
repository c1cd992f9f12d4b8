/*
 * User record parsed from JSON by parseData, which returns null for empty text. isMe compares the
 * numeric xid, turned into text, with MtConfig.xid. The video and audio checks accept either of
 * the two MediaStatus open values.
 */
package com.zalrerex.sdk.rtc.entity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.rtc.consts.MediaStatus;

/**
 * 上麦用户（初始化 usercamera.upUsers 的值、rtc:up/down/kick 的 args；Gson，字段名即 JSON 键）。
 * video/audio 为 MediaStatus 的值：1/11 开启，0/10 关闭
 */
public class RtcUserEntity {
    private int xid;
    private String uid;
    private String nickname;
    private String role;
    private int video;
    private int audio;
    private int score;
    //画笔权限 DrawPowerStatus
    private int drawPower;

    public static RtcUserEntity parseData(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        return new Gson().fromJson(data, RtcUserEntity.class);
    }

    /**
     * 是否当前用户
     */
    public boolean isMe() {
        // Example: xid 1024 becomes "1024" and matches only when MtConfig.xid is exactly "1024".
        return String.valueOf(xid).equals(MtConfig.xid);
    }

    public boolean isVideoOpen() {
        // Any other value counts as closed, including the 0 that a missing JSON key leaves.
        return video == MediaStatus.OPEN_FOR_ZHUBO || video == MediaStatus.OPEN_FOR_USER;
    }

    public boolean isAudioOpen() {
        // Follows the same rule as isVideoOpen, applied to the audio field.
        return audio == MediaStatus.OPEN_FOR_ZHUBO || audio == MediaStatus.OPEN_FOR_USER;
    }

    public int getXid() {
        return xid;
    }

    public void setXid(int xid) {
        this.xid = xid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setVideo(int video) {
        this.video = video;
    }

    public void setAudio(int audio) {
        this.audio = audio;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getDrawPower() {
        return drawPower;
    }

    public void setDrawPower(int drawPower) {
        this.drawPower = drawPower;
    }
}
