/*
 * Integer constants naming the video mode, kept in a class the private constructor makes
 * non-instantiable.
 */
package com.zalrerex.sdk.module;

/**
 * 视频控制模式。-1 表示尚无模式(见 VideoViewPresenterImpl.videoModeChange)
 */
public final class VideoModeType {
    /** 摄像头视频 */
    public static final int CAMERA_MODE = 1;
    /** 桌面分享 */
    public static final int DESKTOP_MODE = 2;
    /** 连麦(RTC) */
    public static final int RTC_MODE = 3;

    private VideoModeType() {
    }
}
