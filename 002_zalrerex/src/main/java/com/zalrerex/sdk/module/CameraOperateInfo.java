/*
 * Gson model of one playback camera switch, holding its type code and its time.
 */
package com.zalrerex.sdk.module;

/**
 * 点播摄像头开关操作：type "101" 打开、"102" 关闭，time 为发生时间(毫秒)
 */
public class CameraOperateInfo {
    private String type;
    private int time;

    public String getType() {
        return type;
    }

    public int getTime() {
        return time;
    }
}
