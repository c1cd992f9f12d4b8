/*
 * Turns tip video data into back-to-back VideoInfo segments on one timeline in milliseconds, plus
 * a skip flag. Null data leaves an empty list, a total of 0 and skip false. Each entry's duration
 * in seconds becomes a segment from the running total to the new total: durations "5" and "10"
 * give [0,5000) and [5000,15000) with a total of 15000.
 */
package com.zalrerex.sdk.presenter.playback;

import com.zalrerex.sdk.model.bean.TipVideoData;
import com.zalrerex.sdk.module.VideoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告视频数据转换器
 */
public class TipVideoDataTransfer {
    private int totalDuration;

    //是否可以跳过广告
    private boolean skipAd;

    private List<VideoInfo> videoInfoList;

    public TipVideoDataTransfer(TipVideoData data) {
        if (data == null) {
            resetVideoList();
            return;
        }
        // True only when the config and its skip entry both exist and enable equals 1.
        skipAd = data.getConfig() == null || data.getConfig().getTipVideoSkip() == null ? false : data.getConfig().getTipVideoSkip().getEnable() == 1;
        loadVideoList(data);
    }

    /**
     * 加载视频列表信息
     */
    private void loadVideoList(TipVideoData data) {
        List<TipVideoData.VideoListBean> videoList = data.getVideoList();
        resetVideoList();

        if (videoList == null) {
            return;
        }

        for (int i = 0; i < videoList.size(); i++) {
            TipVideoData.VideoListBean bean = videoList.get(i);
            // Integer.parseInt throws NumberFormatException for a non-numeric duration, and that
            // exception leaves the constructor.
            int duration = Integer.parseInt(bean.getDuration()) * 1000;
            totalDuration += duration;

            VideoInfo videoInfo = new VideoInfo();
            // currentIndex indexes this video's own URL list: each AD starts at its first URL.
            videoInfo.setCurrentIndex(0);
            videoInfo.setStartTime(totalDuration - duration);
            videoInfo.setEndTime(totalDuration);
            videoInfo.setDuration(duration);
            videoInfo.setUrlList(bean.getUrl());
            videoInfoList.add(videoInfo);
        }
    }

    /**
     * 重置视频列表信息
     */
    private void resetVideoList() {
        videoInfoList = new ArrayList<>();
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public boolean isSkipAd() {
        return skipAd;
    }

    public List<VideoInfo> getVideoInfoList() {
        return videoInfoList;
    }
}
