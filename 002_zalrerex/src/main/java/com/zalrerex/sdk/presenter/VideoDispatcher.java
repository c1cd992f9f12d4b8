package com.zalrerex.sdk.presenter;

/**
 * 直播视频命令的执行者. data is the command's JSON with its "stream" object or "streams" array.
 */
public interface VideoDispatcher {
    void cameraVideoStart(String data);

    void cameraVideoStop();

    void openCamera();

    void closeCamera();

    void startShareDesktopVideo(String data);

    void stopShareDesktopVideo();
}
