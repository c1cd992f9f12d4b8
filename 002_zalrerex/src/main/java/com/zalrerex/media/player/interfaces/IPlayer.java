/*
 * Declares what a player offers: chainable setup of app id, access key, live mode, autoplay and
 * scale mode; then source, volume and mute control; listeners for a failed check, a missing live
 * stream and the IMediaPlayer events; and lifecycle calls.
 */
package com.zalrerex.media.player.interfaces;

import android.view.View;
import android.widget.MediaController;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 播放器接口. The setters of the player's configuration return the player for chaining.
 */
public interface IPlayer {
    IPlayer setAppId(String appId);

    IPlayer setAccessKey(String accessKey);

    IPlayer setIsLive(boolean isLive);

    boolean isLive();

    IPlayer setAutoPlay(boolean isAutoPlay);

    IPlayer setVideoScaleMode(int scaleMode);

    /**
     * Returns nothing, unlike the configuration setters above, so a setter chain has to end before
     * this call.
     */
    void setDataSource(String dataSource);

    void stop();

    void setMute(boolean isMute);

    void setVolume(float volume);

    void setVolume(float leftVolume, float rightVolume);

    void setMediaController(MediaController controller);

    void setBufferingIndicator(View view);

    /**
     * Gets a code and a message when the player's parameter check fails.
     */
    void setValidateFailListener(ValidateFailListener validateFailListener);

    void setOnLiveNotFoundListener(OnLiveNotFoundListener liveNotFoundListener);

    void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener);

    void setOnInfoListener(IMediaPlayer.OnInfoListener onInfoListener);

    void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener);

    void setOnErrorListener(IMediaPlayer.OnErrorListener onErrorListener);

    void setOnPreparedListener(IMediaPlayer.OnPreparedListener onPreparedListener);

    void setOnCompletionListener(IMediaPlayer.OnCompletionListener onCompletionListener);

    void onResum();

    void onPause();

    void release();
}
