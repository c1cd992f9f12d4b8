/*
 * Plain data holder for one offline download task, with public fields read and written directly;
 * progress is kept as finished against total size and file count.
 */
package com.zalrerex.sdk.offline.mode;

import java.util.List;

/**
 * 一个离线下载任务：由 preLoad.php 的应答解析，进度存在数据库里
 * state: 0 未开始，1 下载中，2 暂停，3 等待，4 重试失败，5 完成
 */
public class DownloadInfoMode {
    public String id;//点播id（任务key）
    public String infoId;
    public String token;
    public String title;
    public String thumbnailImageUrl;
    public String videoType;
    public int duration;
    public long totalSize;
    public long finishSize;
    public int totalNum;
    public int finishNum;
    public int state;
    public String pid;
    public String uid;
    public String rid;
    public String xid;
    public String cid;
    public String ctype;
    public List<String> simpleFileUrlList;
    public List<String> mp4Urllist;
}
