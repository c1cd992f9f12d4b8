/*
 * Holds the playback initialization response as Gson parses it: course identifiers, host groups,
 * avatars, the command file address, video segments and album entries. PlaybackInitModel adds the
 * module helper after parsing.
 */
package com.zalrerex.sdk.model.bean;

import com.zalrerex.sdk.module.AlbumItemEntity;
import com.zalrerex.sdk.module.DefaultAvatarBean;
import com.zalrerex.sdk.module.ModuleConfigHelper;
import com.zalrerex.sdk.module.User;
import com.zalrerex.sdk.module.VideoInfo;

import java.util.List;

/**
 * 点播初始化数据(/live/playback.php 的应答)
 */
public class PlaybackInfoBean {
    /**
     * Outer type, which applies when data.type is left at -1.
     */
    public int type;
    public DataBean data;
    public TipVideoData tipVideoData;
    /** 由应答的 modules 生成，不来自 Gson */
    public transient ModuleConfigHelper moduleConfigHelper;

    /**
     * Gson builds this through its implicit no-arg constructor, so the type default of -1 survives
     * when the key is missing.
     */
    public static class DataBean {
        /** 课程 id */
        public String id;
        public String rid;
        public String pid;
        /** -1 表示使用外层 type */
        public int type = -1;
        /**
         * Kept in the same nested list shape that LoadErrorReporter.report takes as its host
         * group.
         */
        public List<List<String>> hostGroup;
        public User user;
        public String avatarHost;
        public DefaultAvatarBean defaultAvatar;
        /** 指令文件地址，其同级目录有 qa/ 与 draw/ */
        public String commandsV3;
        /** 总时长(秒) */
        public long duration;
        /** 视频分片 */
        public List<VideoInfo> videos;
        public List<AlbumItemEntity> album;
    }
}
