/*
 * Dispatches camera video start and stop, turning the camera on and off, and desktop sharing start
 * and stop.
 */
package com.zalrerex.sdk.event;

/**
 * 视频操作分发：摄像头视频开始/停止，开关摄像头，桌面共享开始/停止
 */
public interface VideoOperatorsDispatcher {
    void cameraVideoStart();

    void cameraVideoStop();

    void openCamera();

    void closeCamera();

    void startShareDesktop();

    void stopShareDesktop();
}
