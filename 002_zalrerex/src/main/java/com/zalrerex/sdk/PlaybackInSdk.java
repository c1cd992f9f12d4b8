/*
 * Sets the play type to playback and loads the default board page with that type appended.
 * Commands from the page then drive the video presenter (play, pause, seek, audio and camera
 * start, show or hide), while setup results, network failure and missing local files reach the
 * PlaybackListener. The listener can be set at any time after construction, since every callback
 * checks it for null.
 */
package com.zalrerex.sdk;

import android.view.ViewGroup;

import com.zalrerex.media.player.interfaces.OnLocalDataLostListener;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.PlaybackListener;

/**
 * 网页回放(MtFragment.build(roomId, true))：白板页播放录制的课，按页面的指令播放、暂停、跳转视频，
 * 初始化结果、网络断开和本地数据缺失交给 PlaybackListener。
 */
public class PlaybackInSdk extends BasicSdk {
    private PlaybackListener listener;

    public PlaybackInSdk(ViewGroup pptContainer, ViewGroup videoContainer, int mode, String appKey) {
        init(pptContainer, videoContainer, mode, appKey);
        // Registered in the constructor, so lost-file reports reach whichever listener is set when
        // they arrive; with none set they are dropped.
        webViewPresenter.setOnLocalDataLostListener(new OnLocalDataLostListener() {
            @Override
            public void onLocalDataLost(String url) {
                if (listener != null) listener.onLocalDataLost(url);
            }
        });
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    void onInitialize() {
        MtConfig.playType = HtConfig.TYPE_PLAYBACK;
    }

    /**
     * 回放页：默认白板页带上播放类型
     */
    @Override
    String getBoardUrl() {
        // Example: appKey "k" gives the default board URL ending "?appKey=k&playType=" followed by
        // the playback type value.
        return MtConfig.getInstance().getDefaultMainBoardUrl(appKey) + "&playType=" + HtConfig.TYPE_PLAYBACK;
    }

    @Override
    void callLaunch() {
        if (listener != null) listener.initSuccess();
    }

    @Override
    void callInitFail(String error) {
        if (listener != null) listener.onInitFail(error);
    }

    @Override
    void onLoadError() {
        // Media is stopped before the failure is reported.
        mMtEventListener.mediaStop();
        if (listener != null) listener.onConnectNetFail();
    }

    @Override
    public void reload() {
        // Stops media and loads the board page again rather than going through load.
        mMtEventListener.mediaStop();
        loadMainBoard();
    }

    @Override
    void onAudioStart(String url, String path) {
        // Audio and camera both play through playVideoFile; the flags record which one started.
        isAudioPlaying = true;
        playVideoFile(url, path);
        if (eventListener != null) eventListener.audioStart(url, path);
    }

    @Override
    void callCameraStart(String url, String path) {
        isCameraStart = true;
        playVideoFile(url, path);
        if (eventListener != null) eventListener.cameraStart(url, path);
    }

    @Override
    void onCameraShow() {
        // Acts only once the camera has started and only on a change of state, so repeated show
        // commands are ignored.
        if (isCameraStart && !videoShowing) showVideoView();
    }

    @Override
    void onCameraHide() {
        if (isCameraStart && videoShowing) hideVideoView();
    }

    /**
     * In playback, stop commands from the page leave the video as it is.
     */
    @Override
    void callVideoStop() {
    }

    @Override
    void onMediaStop() {
    }

    @Override
    void onPlay() {
        // Play, pause and seek are passed straight to the video presenter.
        videoViewPresenter.play();
    }

    @Override
    void onPausePlay() {
        videoViewPresenter.pause();
    }

    @Override
    void onSeekTo(int currentTime) {
        videoViewPresenter.seekTo(currentTime);
    }
}
