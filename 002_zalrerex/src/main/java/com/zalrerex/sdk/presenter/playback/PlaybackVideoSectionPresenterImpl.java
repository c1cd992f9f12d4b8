/*
 * Fills the PlaybackInfo singleton from a PlaybackInfoBean: the course id, the total duration and
 * the video segment list. The segments are normalised in place before they are stored, and the
 * player later selects segments from that stored list by play position.
 */
package com.zalrerex.sdk.presenter.playback;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.model.bean.PlaybackInfoBean;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.module.VideoInfo;
import com.zalrerex.sdk.offline.PlaybackCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 点播视频分片：把初始化数据里的课程id、总时长和视频分片写入PlaybackInfo，播放器按播放位置从中选分片
 */
public class PlaybackVideoSectionPresenterImpl {

    /**
     * 没有地址列表的分片用url作列表；没有结束时间的分片按时长(毫秒)接在前一分片之后；离线播放时换成已下载的文件
     */
    public void setData(Context context, PlaybackInfoBean bean) {
        PlaybackInfo info = PlaybackInfo.getInstance();
        info.setLiveId(bean.data.id);
        info.setDuration(bean.data.duration);
        // The segment objects and their list are the bean's own, so the changes below also show in
        // the bean.
        List<VideoInfo> videos = bean.data.videos == null ? new ArrayList<VideoInfo>() : bean.data.videos;
        int start = 0;
        for (VideoInfo video : videos) {
            if (video.getUrlList() == null || video.getUrlList().isEmpty()) {
                // A segment with neither list nor url ends up with a null url list.
                video.setUrlList(TextUtils.isEmpty(video.getUrl()) ? null : new ArrayList<>(Collections.singletonList(video.getUrl())));
            }
            if (video.getEndTime() <= 0) {
                // Example: two untimed segments lasting 1000 and 2000 ms become 0–1000 and
                // 1000–3000.
                video.setStartTime(start);
                video.setEndTime(start + video.getDuration());
            }
            // Also taken from segments that carried their own endTime, so a following untimed
            // segment starts where that one ends.
            start = video.getEndTime();
            if (MtConfig.isPlayOffline && video.getUrlList() != null) {
                List<String> urls = new ArrayList<>();
                for (String url : video.getUrlList()) {
                    File file = PlaybackCacheUtils.resolveDefaultCacheFile(context, url);
                    // Each url is swapped for its cached file only when that file exists;
                    // otherwise the network url stays.
                    urls.add(file != null && file.exists() ? file.getAbsolutePath() : url);
                }
                video.setUrlList(urls);
            }
        }
        info.setVideoInfoList(videos);
    }

    public void release() {
        // Only the segment list is cleared; id and duration keep their values.
        PlaybackInfo.getInstance().setVideoInfoList(null);
    }
}
