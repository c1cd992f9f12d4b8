/*
 * Mutable description of one video segment: its type, time range, duration and playback addresses,
 * with a getter and setter for each field except type, which has only a getter.
 */
package com.zalrerex.sdk.module;

import java.util.List;

/**
 * 一个视频分片：[startTime, endTime) 毫秒内播放 urlList 中的一个地址(currentIndex)
 */
public class VideoInfo {
    /** "video" 或 "desktop" */
    private String type;
    private int startTime;
    private int endTime;
    private int duration;
    private String url;
    private List<String> urlList;
    /**
     * Index into urlList for the address in use; nothing here checks it against the list size, so
     * callers that change it must keep it between 0 and size minus 1.
     */
    private int currentIndex;

    public String getType() {
        return type;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getUrlList() {
        return urlList;
    }

    public void setUrlList(List<String> urlList) {
        this.urlList = urlList;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }
}
