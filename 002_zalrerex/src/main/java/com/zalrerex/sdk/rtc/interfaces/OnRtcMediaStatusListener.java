package com.zalrerex.sdk.rtc.interfaces;

import com.zalrerex.sdk.rtc.entity.RtcUserEntity;

/**
 * 音视频状态回调
 */
public interface OnRtcMediaStatusListener {
    /**
     * 视频关闭
     */
    void onVideoClose(RtcUserEntity rtcUserEntity);

    /**
     * 视频打开
     */
    void onVideoOpen(RtcUserEntity rtcUserEntity);

    /**
     * 音频关闭
     */
    void onAudioClose(RtcUserEntity rtcUserEntity);

    /**
     * 音频打开
     */
    void onAudioOpen(RtcUserEntity rtcUserEntity);
}
