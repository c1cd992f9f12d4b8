/*
 * Serializable playback chapter holding a course name, a page, a start time and a thumbnail, all
 * filled through setters. As a ShowTimeItem it reports its time string as the show time.
 */
package com.zalrerex.sdk.module;

import com.zalrerex.sdk.data.ShowTimeItem;

import java.io.Serializable;

/**
 * 点播章节，由 PlaybackChapterPresenterImpl 从翻页命令生成
 */
public class ChapterEntity implements ShowTimeItem, Serializable {
    private String courseName;
    private String page;
    /** 该页开始的时间(秒) */
    private String time;
    private String thumb;

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    /**
     * 显示时间(秒)，用于回放列表的分段与滚动
     */
    @Override
    public String getShowTime() {
        // Returns the same field as getTime, so setTime also changes the show time.
        return time;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
