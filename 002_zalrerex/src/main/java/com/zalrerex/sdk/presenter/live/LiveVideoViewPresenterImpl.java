/*
 * Runs live video playback for camera and desktop-share commands. Each start call resets retries,
 * records the mode change, and turns the payload's "streams" array (or single "stream" when the
 * array is absent) into MediaUrlConfig entries. It then fetches a playable URL asynchronously and
 * starts playback through the base presenter before notifying the VideoOperatorsDispatcher. Stop
 * and camera open/close calls drive the base view and then notify the dispatcher. The player's
 * time reports are forwarded to LiveTimeHandler, which times the command queue.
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
import com.zalrerex.sdk.widget.MtVideoView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频播放控制器
 */
public class LiveVideoViewPresenterImpl extends VideoViewPresenterImpl implements VideoDispatcher, MtVideoView.OnDisposeTimeListener {
    /**
     * -1 until the first start call; it is passed as the previous mode to videoModeChange.
     */
    private int mode = -1;//控制模式

    private VideoOperatorsDispatcher operatorsDispatcher;

    public LiveVideoViewPresenterImpl(Context context, VideoOperatorsDispatcher dispatcher) {
        super(context);
        operatorsDispatcher = dispatcher;
    }

    @Override
    protected final void initVideoView() {
        super.initVideoView();
        // Registers this presenter so the player's time reports reach onDisposeTime.
        videoView.setOnDisposeTimeListener(this);
    }

    @Override
    public void cameraVideoStart(String data) {
        if (retryPolicy != null) retryPolicy.reset();
        try {
            ZalreRexLogger.i("执行并解析播放摄像头视频");
            final JSONObject dataObject = new JSONObject(data);
            JSONObject stream = dataObject.optJSONObject("stream");
            JSONArray streamsArray = dataObject.optJSONArray("streams");
            // Without either stream field the call ends before the mode or the start offset
            // changes.
            if (stream == null && streamsArray == null) {
                return;
            }
            // The change is reported with the old mode before mode is updated.
            videoModeChange(mode, VideoModeType.CAMERA_MODE);
            mode = VideoModeType.CAMERA_MODE;

            double st = dataObject.optDouble("st", 0);
            // "st" (default 0) becomes the offset that getPlayDuration adds to the reported player
            // time.
            LiveTimeHandler.getInstance().setStartTime(st);
            StreamBean streamBean = null;
            List<StreamBean> streamList = null;
            // A "streams" array takes precedence over a single "stream" object.
            if (streamsArray != null) {
                Gson gson = new Gson();
                streamList = gson.fromJson(streamsArray.toString(), new TypeToken<List<StreamBean>>() {
                }.getType());
            } else {
                streamBean = StreamBean.objectFromData(stream.toString());
            }
            // Earlier stream entries are cleared before the new ones are set.
            MediaUrlConfig.getInstance().reset();
            if (streamList != null) {
                MediaUrlConfig.getInstance().setStreamList(streamList);
            } else {
                MediaUrlConfig.getInstance().setStream(streamBean);
            }

            MediaUrlConfig.getInstance().fetchUrl(new MediaUrlConfig.GetUrlCallback() {
                @Override
                public void onGetUrl(String url) {
                    // An empty URL starts nothing and sends no notification; the dispatcher hears
                    // only after playback starts.
                    if (TextUtils.isEmpty(url)){
                        return;
                    }
                    startVideo(url);
                    if (operatorsDispatcher == null) {
                        return;
                    }
                    operatorsDispatcher.cameraVideoStart();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cameraVideoStop() {
        ZalreRexLogger.i("执行停止摄像头视频");
        if (retryPolicy != null) retryPolicy.reset();
        // Playback stops before the dispatcher is told; the recorded mode is left unchanged.
        stopVideo();
        if (operatorsDispatcher == null) {
            return;
        }
        operatorsDispatcher.cameraVideoStop();
    }

    @Override
    public void openCamera() {
        ZalreRexLogger.i("开启摄像头");
        showVideoView();
        if (operatorsDispatcher == null) {
            return;
        }
        operatorsDispatcher.openCamera();
    }

    @Override
    public void closeCamera() {
        ZalreRexLogger.i("关闭摄像头");
        hideVideoView();
        if (operatorsDispatcher == null) {
            return;
        }
        operatorsDispatcher.closeCamera();
    }

    /**
     * 开始执行解析播放屏幕分享视频
     *
     * @param data 数据
     */
    @Override
    public void startShareDesktopVideo(String data) {
        if (retryPolicy != null) retryPolicy.reset();
        try {
            ZalreRexLogger.i("执行并解析播放桌面分享或插播视频");
            // Clears the timeline report and ticker, so timing uses the player time plus
            // initDuration until a new report arrives.
            LiveTimeHandler.getInstance().reset();
            // Unlike cameraVideoStart, the mode switches before the payload is checked, so it
            // changes even when no stream is present.
            videoModeChange(mode, VideoModeType.DESKTOP_MODE);
            mode = VideoModeType.DESKTOP_MODE;

            JSONObject dataObject = new JSONObject(data);
            JSONObject stream = dataObject.optJSONObject("stream");
            String streamJson = stream == null ? null : stream.toString();
            JSONArray streamsArray = dataObject.optJSONArray("streams");
            // With neither stream field nothing is fetched, but the reset and mode change above
            // remain.
            if (streamJson == null && streamsArray == null) return;

            StreamBean streamBean = null;
            List<StreamBean> streamList = null;
            if (streamsArray != null) {
                Gson gson = new Gson();
                streamList = gson.fromJson(streamsArray.toString(), new TypeToken<List<StreamBean>>() {
                }.getType());
            } else {
                streamBean = StreamBean.objectFromData(streamJson);
            }

            MediaUrlConfig.getInstance().reset();

            if (streamList != null) {
                MediaUrlConfig.getInstance().setStreamList(streamList);
            } else {
                MediaUrlConfig.getInstance().setStream(streamBean);
            }

            MediaUrlConfig.getInstance().fetchUrl(new MediaUrlConfig.GetUrlCallback() {
                @Override
                public void onGetUrl(String url) {
                    if (TextUtils.isEmpty(url)){
                        return;
                    }
                    startShareDesktop(url);
                    if (operatorsDispatcher == null) {
                        return;
                    }
                    operatorsDispatcher.startShareDesktop();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ZalreRexLogger.e(e.getMessage());
        }
    }

    /**
     * 返回控制模式
     *
     * @return 返回直播模式 VideoModeType
     */
    public int getMode() {
        return mode;
    }

    /**
     * 开始执行停止播放屏幕分享视频
     */
    @Override
    public void stopShareDesktopVideo() {
        ZalreRexLogger.i("执行停止播放桌面分享或插播视频");
        if (retryPolicy != null) retryPolicy.reset();
        // The dispatcher is notified before the base presenter stops the share.
        if (operatorsDispatcher != null) operatorsDispatcher.stopShareDesktop();
        stopShareDesktop();
    }

    @Override
    public void onDisposeTime(String data) {
        // Each time report from the player feeds the shared live timeline.
        LiveTimeHandler.getInstance().setDisposeTime(data);
    }
}
