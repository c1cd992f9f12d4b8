/*
 * Receives the player's buffering start or end code as an int state.
 */
package com.zalrerex.sdk.event;

/**
 * 播放器缓冲状态：IMediaPlayer.MEDIA_INFO_BUFFERING_START / MEDIA_INFO_BUFFERING_END
 */
public interface OnPlayerLoadStateChangeListener {
    void onPlayerLoadStateChange(int state);
}
