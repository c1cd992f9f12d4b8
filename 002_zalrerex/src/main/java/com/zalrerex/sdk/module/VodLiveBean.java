/*
 * Gson-parsed pseudo-live timing fields, all public ints in seconds; a missing key reads 0, so an
 * absent timeToStop reads as already ended.
 */
package com.zalrerex.sdk.module;

import com.google.gson.Gson;

/**
 * 伪直播参数(直播初始化的 course.vodLive)，时间单位为秒
 */
public class VodLiveBean {
    /** 距开始的秒数，大于0表示未开始 */
    public int timeToStart;
    /** 距结束的秒数，0表示已结束 */
    public int timeToStop;
    /** 进入时应跳到的播放位置 */
    public int seekTime;
    public int isVodLive;

    public static VodLiveBean objectFromData(String str) {
        return new Gson().fromJson(str, VodLiveBean.class);
    }
}
