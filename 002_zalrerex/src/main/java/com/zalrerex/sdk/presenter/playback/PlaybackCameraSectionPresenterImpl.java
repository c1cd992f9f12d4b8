/*
 * Copies the camera on/off records into a new list and sorts it by time, earliest first. The
 * sorted list then replaces the one held by the PlaybackInfo singleton. A null input stores an
 * empty list.
 */
package com.zalrerex.sdk.presenter.playback;

import com.zalrerex.sdk.module.CameraOperateInfo;
import com.zalrerex.sdk.module.PlaybackInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 点播摄像头开关：按时间排好序写入PlaybackInfo，播放器按播放位置决定摄像头是否显示
 */
public class PlaybackCameraSectionPresenterImpl {

    public void setData(List<CameraOperateInfo> cameras) {
        // Sorting a copy leaves the caller's list order untouched.
        List<CameraOperateInfo> list = cameras == null ? new ArrayList<CameraOperateInfo>() : new ArrayList<>(cameras);
        // Collections.sort is stable, so records with equal times keep their input order.
        Collections.sort(list, new Comparator<CameraOperateInfo>() {
            @Override
            public int compare(CameraOperateInfo o1, CameraOperateInfo o2) {
                return o1.getTime() < o2.getTime() ? -1 : (o1.getTime() == o2.getTime() ? 0 : 1);
            }
        });
        PlaybackInfo.getInstance().setCameraOperateInfoList(list);
    }
}
