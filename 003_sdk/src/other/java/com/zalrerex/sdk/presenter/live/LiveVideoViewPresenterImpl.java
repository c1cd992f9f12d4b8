/*
 * Plays camera and desktop-share streams for a live room in response to dispatched commands. The
 * start commands carry JSON with either a single "stream" object or a "streams" array. The code
 * switches the video mode, loads the parsed streams into the shared MediaUrlConfig singleton,
 * starts playback when that yields a non-empty URL, and then notifies the
 * VideoOperatorsDispatcher. Stop, open and close calls map onto the base player methods plus the
 * matching dispatcher call.
 */
package com.zalrerex.sdk.presenter.live;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrerex.sdk.event.VideoOperatorsDispatcher;
import com.zalrerex.sdk.http.MediaUrlConfig;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.model.bean.StreamBean;
import com.zalrerex.sdk.module.VideoModeType;
import com.zalrerex.sdk.presenter.VideoDispatcher;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 直播视频播放器
 */
public class LiveVideoViewPresenterImpl extends VideoViewPresenterImpl implements VideoDispatcher {
    private VideoOperatorsDispatcher operatorsDispatcher;
    /**
     * Current mode, -1 before any start; it is passed as the previous mode to videoModeChange.
     */
    private int videoMode = -1;

    /**
     * The dispatcher may be null; every notifying path checks it before use.
     */
    public LiveVideoViewPresenterImpl(Context context, VideoOperatorsDispatcher operatorsDispatcher) {
        super(context);
        this.operatorsDispatcher = operatorsDispatcher;
    }

    @Override
    public void cameraVideoStart(String tag) {
        try {
            ZalreRexLogger.i("执行并解析播放摄像头视频");
            JSONObject jsonObject = new JSONObject(tag);
            JSONObject jStream = jsonObject.optJSONObject("stream");
            JSONArray jStreams = jsonObject.optJSONArray("streams");
            // A camera tag with neither key returns before the mode changes.
            if (jStream == null && jStreams == null) {
                return;
            }
            videoModeChange(videoMode, VideoModeType.CAMERA_MODE);
            videoMode = VideoModeType.CAMERA_MODE;
            List<StreamBean> streamList = null;
            StreamBean streamBean = null;
            // The "streams" array takes precedence over "stream" and is parsed with Gson into a
            // StreamBean list.
            if (jStreams != null) {
                Gson gson = new Gson();
                streamList = gson.fromJson(jStreams.toString(), new TypeToken<List<StreamBean>>() {
                }.getType());
            } else {
                streamBean = StreamBean.objectFromData(jStream.toString());
            }
            // MediaUrlConfig is a shared singleton, so reset clears streams left by earlier starts
            // before the new ones are loaded.
            MediaUrlConfig.getInstance().reset();
            if (streamList != null) {
                MediaUrlConfig.getInstance().setStreams(streamList);
            } else {
                MediaUrlConfig.getInstance().setStream(streamBean);
            }
            // The URL arrives through a callback; an empty URL means nothing plays and the
            // dispatcher is not notified.
            MediaUrlConfig.getInstance().getUrl(new MediaUrlConfig.GetUrlCallback() {
                @Override
                public void onGetUrl(String url) {
                    if (TextUtils.isEmpty(url)) return;
                    startVideo(url);
                    if (operatorsDispatcher == null) return;
                    ZalreRexLogger.d("VideoOperatorsDispatcher.cameraVideoStart()");
                    operatorsDispatcher.cameraVideoStart();
                }
            });
        } catch (Exception e) {
            // A malformed camera tag fails before the mode change, so it is only logged and
            // changes nothing.
            e.printStackTrace();
            ZalreRexLogger.i(null, e);
        }
    }

    @Override
    public void cameraVideoStop() {
        ZalreRexLogger.i("执行停止摄像头视频");
        // The player stops before the dispatcher is notified.
        stopVideo();
        if (operatorsDispatcher == null) return;
        operatorsDispatcher.cameraVideoStop();
    }

    @Override
    public void openCamera() {
        ZalreRexLogger.i("开启摄像头");
        // Only shows the view; the stream is not touched.
        showVideoView();
        if (operatorsDispatcher == null) return;
        operatorsDispatcher.openCamera();
    }

    @Override
    public void closeCamera() {
        ZalreRexLogger.i("关闭摄像头");
        // Only hides the view; the stream keeps its state.
        hideVideoView();
        if (operatorsDispatcher == null) return;
        operatorsDispatcher.closeCamera();
    }

    @Override
    public void startShareDesktopVideo(String tag) {
        try {
            ZalreRexLogger.i("执行并解析播放桌面分享或插播视频");
            // The mode is switched before the tag is parsed, so even a tag without streams leaves
            // the mode at DESKTOP_MODE.
            videoModeChange(videoMode, VideoModeType.DESKTOP_MODE);
            videoMode = VideoModeType.DESKTOP_MODE;
            JSONObject jsonObject = new JSONObject(tag);
            JSONObject jStreamObject = jsonObject.optJSONObject("stream");
            // The stream object is turned back into a string for StreamBean.objectFromData.
            String stream = jStreamObject != null ? jStreamObject.toString() : null;
            JSONArray jStreams = jsonObject.optJSONArray("streams");
            if (stream == null && jStreams == null) {
                return;
            }
            List<StreamBean> streamList = null;
            StreamBean streamBean = null;
            if (jStreams != null) {
                Gson gson = new Gson();
                streamList = gson.fromJson(jStreams.toString(), new TypeToken<List<StreamBean>>() {
                }.getType());
            } else {
                streamBean = StreamBean.objectFromData(stream);
            }
            MediaUrlConfig.getInstance().reset();
            if (streamList != null) {
                MediaUrlConfig.getInstance().setStreams(streamList);
            } else {
                MediaUrlConfig.getInstance().setStream(streamBean);
            }
            MediaUrlConfig.getInstance().getUrl(new MediaUrlConfig.GetUrlCallback() {
                @Override
                public void onGetUrl(String url) {
                    if (TextUtils.isEmpty(url)) return;
                    startShareDesktop(url);
                    if (operatorsDispatcher == null) return;
                    operatorsDispatcher.startShareDesktop();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ZalreRexLogger.e(e.getMessage());
        }
    }

    @Override
    public void stopShareDesktopVideo() {
        ZalreRexLogger.i("执行停止播放桌面分享或插播视频");
        // Here the dispatcher is notified before the player stops the desktop share.
        if (operatorsDispatcher != null) {
            operatorsDispatcher.stopShareDesktop();
        }
        stopShareDesktop();
    }
}
