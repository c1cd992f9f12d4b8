/*
 * Keeps the current playback's shared state in one lazily created process-wide instance: course
 * id, duration, video segment list, camera operations and user. Code fills it through the setters
 * and reads it anywhere through getInstance, and destroy drops the instance so the next
 * getInstance starts with empty fields.
 */
package com.zalrerex.sdk.module;

import java.util.List;

/**
 * 当前点播的共享信息：课程 id、总时长(秒)、视频分片、摄像头操作和用户
 */
public class PlaybackInfo {
    private static PlaybackInfo instance;

    private String liveId;
    private long duration;
    private List<VideoInfo> videoInfoList;
    private List<CameraOperateInfo> cameraOperateInfoList;
    private User user;

    public static synchronized PlaybackInfo getInstance() {
        if (instance == null) {
            instance = new PlaybackInfo();
        }
        return instance;
    }

    public String getLiveId() {
        return liveId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public long getDurationLong() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public List<VideoInfo> getVideoInfoList() {
        return videoInfoList;
    }

    public void setVideoInfoList(List<VideoInfo> videoInfoList) {
        this.videoInfoList = videoInfoList;
    }

    public List<CameraOperateInfo> getCameraOperateInfoList() {
        return cameraOperateInfoList;
    }

    public void setCameraOperateInfoList(List<CameraOperateInfo> cameraOperateInfoList) {
        this.cameraOperateInfoList = cameraOperateInfoList;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * 丢弃共享实例，下次 getInstance 得到空的新实例
     */
    public void destroy() {
        // Locks on the class, the same monitor the static synchronized getInstance uses, so a
        // reset cannot interleave with lazy creation; callers still holding the old object keep
        // its values.
        synchronized (PlaybackInfo.class) {
            instance = null;
        }
    }
}
