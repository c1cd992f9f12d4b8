/*
 * Contract for starting desktop-share playback from a pull URL, and for stopping it.
 */
package com.zalrerex.sdk.presenter;

/**
 * 桌面分享播放
 */
public interface IShareDesktop {
    void startShareDesktop(String pullUrl);

    void stopShareDesktop();
}
