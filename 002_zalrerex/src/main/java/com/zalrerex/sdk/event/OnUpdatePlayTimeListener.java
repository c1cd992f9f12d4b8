/*
 * Receives the current playback position as an int play time.
 */
package com.zalrerex.sdk.event;

/**
 * 回放播放进度
 */
public interface OnUpdatePlayTimeListener {
    void onUpdatePlayTime(int playTime);
}
