package com.zalrerex.sdk.rtc.interfaces;

import com.zalrerex.sdk.event.Callback;

/**
 * Open and close results come back through a Callback typed by T; volume adjustment takes no
 * callback.
 */
public interface MultiMediable<T> {
    /**
     * 打开视频
     *
     * @param callback 回调
     */
    void openVideo(Callback<T> callback);

    /**
     * 关闭视频
     *
     * @param callback 回调
     */
    void closeVideo(Callback<T> callback);

    /**
     * 打开音频
     *
     * @param callback 回调
     */
    void openAudio(Callback<T> callback);

    /**
     * 关闭音频
     *
     * @param callback 回调
     */
    void closeAudio(Callback<T> callback);

    /**
     * 调节音量
     *
     * @param volume 音量
     */
    void adjustPlaybackSignalVolume(int volume);
}
