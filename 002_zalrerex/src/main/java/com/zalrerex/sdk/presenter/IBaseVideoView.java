/*
 * Contract for an inserted ad video player: set up its view, place it in a container, play it,
 * stop it and release it.
 */
package com.zalrerex.sdk.presenter;

import com.zalrerex.sdk.presenter.playback.TipVideoDataTransfer;

/**
 * 插播(广告)视频播放
 */
public interface IBaseVideoView {
    void startADVideo(TipVideoDataTransfer entity);

    void initADVideoView();

    void addADVideoViewToContainer();

    void stopADVideo();

    void release();
}
