/*
 * Video callbacks: camera shown or hidden, video start and stop per mode type, and a mode switch
 * reported first as changing and then as changed.
 */
package com.zalrerex.sdk.event;

/**
 * 视频变化：摄像头显示/隐藏，视频开始/停止（VideoModeType），视频模式切换
 */
public interface OnVideoChangeListener {
    void onCameraShow();

    void onCameraHide();

    void onVideoStart(int videoModeType);

    void onVideoStop(int videoModeType);

    void onVideoModeChanging(int currentMode, int changeToMode);

    void onVideoModeChanged();
}
