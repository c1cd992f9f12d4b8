/*
 * Playback controls offered to the app. They cover pause, resume, stop and replay, and two ways of
 * seeking, both in seconds. They also cover choosing a network line and a play speed, reading the
 * module configuration, and handling the pre-roll ad video: skipping it, placing it, configuring
 * it and listening to it. Play-time updates go to their own listener.
 */
package com.zalrerex.sdk.presenter;

import android.view.ViewGroup;

import com.zalrerex.sdk.config.VideoViewConfig;
import com.zalrerex.sdk.event.OnADVideoListener;
import com.zalrerex.sdk.event.OnUpdatePlayTimeListener;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.sdk.module.ModuleConfigHelper;

import java.util.List;

/**
 * 点播的对外接口(HtSdk 与 PlaybackControl 实现)
 */
public interface PlaybackPresenter {

    void setPlaybackListener(PlaybackListener listener);

    /**
     * @param filterQuestionFlag true 不加载无答案的问题
     */
    void setFilterQuestionFlag(boolean filterQuestionFlag);

    void playbackResumeVideo();

    void playbackPauseVideo();

    void playbackStop();

    /**
     * @param playTime 秒，500ms内多次调用只跳转最后一次
     */
    void playbackSeekTo(long playTime);

    /**
     * @param playTime 秒，立即跳转
     */
    void playbackImmediatelySeekTo(long playTime);

    void replayVideo();

    List<String> getPlaybackNetworkLines();

    void setPlaybackNetworkLine(String line);

    void setPlaybackPlaySpeed(float speed);

    float getPlaybackPlaySpeed();

    ModuleConfigHelper getModuleConfigHelper();

    void skipAD();

    void setADVideoContainer(ViewGroup container);

    void setADVideoContainerConfig(VideoViewConfig config);

    void setADVideoListener(OnADVideoListener listener);

    void setUpdatePlayTimeListener(OnUpdatePlayTimeListener listener);
}
