package com.zalrerex.sdk.consts;

/**
 * 直播命令类型（命令的 t 字段）
 */
public class OptCmdType {
    /** 显示摄像头 */
    public static final String CAMERA_SHOW = "101";
    /** 隐藏摄像头 */
    public static final String CAMERA_HIDE = "102";

    /**
     * 音视频命令不进入延迟队列
     */
    public static boolean isVideoCmd(String type) {
        return CAMERA_SHOW.equals(type) || CAMERA_HIDE.equals(type);
    }
}
