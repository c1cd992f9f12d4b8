/*
 * Declares the events of an RTC session: channel join and rejoin, remote users joining, leaving
 * and muting, first video frames, errors, warnings, and connection and network changes.
 * RtcEngineHandler calls eight of them.
 */
package com.zalrerex.rtc.openlive.event;

/**
 * rtc引擎事件回调，由 RtcEngineHandler 在主线程调用
 */
public interface RtcEventListener {
    /**
     * 加入频道成功
     */
    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    /**
     * 远端用户离线，reason：0 离开，2 切为观众
     */
    void onUserOffline(int uid, int reason);

    /**
     * 远端主播加入频道
     */
    void onUserJoined(int uid, int elapsed);

    void onUserMuteVideo(int uid, boolean muted);

    void onUserMuteAudio(int uid, boolean muted);

    /**
     * err is positive; RtcEngineHandler negates a failed join's result to get it.
     */
    void onError(int err);

    void onWarning(int warn);

    void onFirstLocalVideoFrame();

    void onConnectionLost();

    void onConnectionInterrupted();

    void onRejoinChannelSuccess();

    void onStreamPublish(int errCode);

    /**
     * 收到远端用户第一帧视频
     */
    void onFirstRemoteVideoDecoded(int firstDecodeUid);

    void onNetworkQuality(int quality);
}
