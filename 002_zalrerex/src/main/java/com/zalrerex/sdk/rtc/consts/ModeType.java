/*
 * String codes for the interaction mode, compared as text rather than as numbers.
 */
package com.zalrerex.sdk.rtc.consts;

/**
 * 互动模式类型
 */
public class ModeType {

    //小班课三分屏互动模式
    public static final String SMALL = "5";
    //大班课直播模式
    public static final String MIX = "6";

    public static final String DEFAULT = "3";

}
