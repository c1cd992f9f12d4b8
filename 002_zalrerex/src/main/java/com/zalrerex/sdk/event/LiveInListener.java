/*
 * Outward live-room callbacks: launch, init and network failures, video and class start and stop,
 * and being kicked or forced out.
 */
package com.zalrerex.sdk.event;

/**
 * 直播间（LiveInSdk / MtFragment）的外部回调
 */
public interface LiveInListener {
    void onLaunch();

    void onInitFail(String msg);

    void onConnectNetFail();

    void onVideoStart();

    void onVideoStop();

    void onLiveStart();

    void onLiveStop();

    void memberKick();

    void memberForceout();
}
