/*
 * String codes for the type field of live commands, plus a check that picks out the four audio and
 * video codes.
 */
package com.zalrerex.sdk.consts;

/**
 * 直播命令类型（命令的 t 字段）
 */
public class OptCmdType {
    /** 显示摄像头 */
    public static final String CAMERA_SHOW = "101";
    /** 隐藏摄像头 */
    public static final String CAMERA_HIDE = "102";
    /** 视频流开始 */
    public static final String VIDEO_START = "103";
    /** 切换直播模式 */
    public static final String SWITCH_LIVE_MODE = "151";

    /**
     * 音视频命令不进入延迟队列
     */
    public static boolean isVideoCmd(String type) {
        // Each test is written as constant.equals(type), so a null type returns false instead of
        // throwing.
        return CAMERA_SHOW.equals(type) || CAMERA_HIDE.equals(type) || VIDEO_START.equals(type)
                || SWITCH_LIVE_MODE.equals(type);
    }
}
