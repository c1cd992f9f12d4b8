/*
 * Read-only Gson model of the pre-roll video settings: whether they are enabled, whether skipping
 * is allowed, and the videos, each with a duration and its URLs.
 */
package com.zalrerex.sdk.model.bean;

import java.util.List;

/**
 * 片头广告视频(点播数据的 tipVideoData)
 */
public class TipVideoData {
    private int enable;
    private Config config;
    private List<VideoListBean> videoList;

    /**
     * Config and its skip setting are null when the JSON omits them, so the chain
     * getConfig().getTipVideoSkip() needs null checks.
     */
    public static class Config {
        private TipVideoSkip tipVideoSkip;

        public TipVideoSkip getTipVideoSkip() {
            return tipVideoSkip;
        }
    }

    public static class TipVideoSkip {
        private int enable;

        public int getEnable() {
            return enable;
        }
    }

    public static class VideoListBean {
        /** 秒 */
        private String duration;
        /**
         * One video can list several URLs.
         */
        private List<String> url;

        public String getDuration() {
            return duration;
        }

        public List<String> getUrl() {
            return url;
        }
    }

    public int getEnable() {
        return enable;
    }

    public Config getConfig() {
        return config;
    }

    public List<VideoListBean> getVideoList() {
        return videoList;
    }
}
