package com.zalrerex.sdk.rtc.consts;

/**
 * 画笔权限
 */
public class DrawPowerStatus {
    //画笔权限-开
    public static final int OPEN = 1;

    //画笔权限-关
    public static final int CLOSE = 2;
}
