package com.zalrerex.sdk.rtc.entity;

/**
 * 互动上麦公共字段
 */
public class RtcInfo {
    public int autoUp;//是否自动上麦 1 自动 ，其他看userApplyStatus

    /**
     * Holds ApplyStatus codes; RtcInfoRepository never writes APPLYING while autoUp is 1.
     */
    public int userApplyStatus= 0;//当前用户上麦状态 0：未上麦 1：上麦中 2：已上麦

}
