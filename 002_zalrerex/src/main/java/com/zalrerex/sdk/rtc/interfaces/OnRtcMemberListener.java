package com.zalrerex.sdk.rtc.interfaces;

import android.view.View;

import com.zalrerex.sdk.rtc.entity.RtcUserEntity;

/**
 * rtc成员事件
 */
public interface OnRtcMemberListener {
    /**
     * 踢下麦
     */
    void onKick(RtcUserEntity entity);


    /**
     * 上麦
     */
    void onUp(RtcUserEntity rtcUserEntity, View view);

    /**
     * 下麦
     */
    void onDown(RtcUserEntity rtcUserEntity);

    /**
     * 被邀请
     */
    void onInvite();

    /**
     * 异常中断
     */
    void onOffline(RtcUserEntity rtcUserEntity, int reason);
}
