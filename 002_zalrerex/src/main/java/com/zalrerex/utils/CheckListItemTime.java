/*
 * Keeps one shared flag telling whether a playback video is playing; the single instance is
 * created when InstanceHolder is first used.
 */
package com.zalrerex.utils;

/**
 * 回放列表时间检查：记录回放视频是否正在播放
 */
public class CheckListItemTime {
    /**
     * Volatile, so a write on one thread is seen by readers on any other.
     */
    private volatile boolean videoPlaying = false;

    private CheckListItemTime() {
    }

    public static class InstanceHolder {
        private static final CheckListItemTime INSTANCE = new CheckListItemTime();

        public static CheckListItemTime getInstance() {
            return INSTANCE;
        }
    }

    public void setVideoPlaying(boolean videoPlaying) {
        this.videoPlaying = videoPlaying;
    }

    public boolean isVideoPlaying() {
        return videoPlaying;
    }
}
