/*
 * Plays a timed sequence of ad video segments during playback. startADVideo announces the ad
 * through onADPrepare and starts a repeating timer. Each tick, handed to
 * HandlerUtil.runOnUiThread, advances an elapsed-time clock, picks the segment whose start/end
 * window holds it, and starts, re-seeks or releases the MtVideoView to match. The ad ends when the
 * clock reaches the total duration, when stopADVideo is called, or when a segment runs out of
 * fallback URLs in onStateChange. Playback failures in onStateChange advance the current segment's
 * URL index so the next tick retries the next address. State lives in fields shared by the timer,
 * the player callbacks and play/pause/release.
 */
package com.zalrerex.sdk.presenter.playback;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zalrerex.common.utils.CountTimeUitls;
import com.zalrerex.sdk.config.ADConfig;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.config.VideoViewConfig;
import com.zalrerex.sdk.event.OnADVideoListener;
import com.zalrerex.sdk.http.QualityStatistical;
import com.zalrerex.sdk.http.LoadErrorReporter;
import com.zalrerex.sdk.module.VideoInfo;
import com.zalrerex.sdk.presenter.IBaseVideoView;
import com.zalrerex.sdk.widget.MtVideoView;
import com.zalrerex.utils.HandlerUtil;

import java.util.List;

/**
 * 回放广告
 *
 */
public class PlaybackADVideoPresenterImpl implements IBaseVideoView, MtVideoView.OnPreparedListener, MtVideoView.OnVideoStateChangeListener{
    private Context context;
    MtVideoView videoView;
    ViewGroup container;
    OnADVideoListener adVideoListener;
    /**
     * Kept apart from adVideoListener: it hears only that the ad is over, whether from
     * stopADVideo, the duration running out or startADVideo lacking its inputs.
     */
    private OnADVideoStopListener stopListener;
    /**
     * Set true on player state 1 and false on state 3; onPrepared reports status 2 only while it
     * is true.
     */
    private boolean playing;
    /**
     * -1 marks "no colour configured", so initADVideoView applies a background only when some
     * other value was set.
     */
    private int bgColor = -1;//默认背景颜色

    /**
     * Kept in milliseconds: ticks compare it with the player position, and it is divided by 1000
     * for ADConfig and the countdown.
     */
    int totalDuration;//视频播放时长
    List<VideoInfo> videoInfoList;
    /**
     * Segment picked by the latest timer tick; onStateChange uses it to move to the next URL after
     * a failure.
     */
    VideoInfo currentVideoInfo = null;
    /**
     * Set by stopADVideo so play() cannot resume the ad; only release() clears it.
     */
    private boolean stopped;
    /**
     * 计时器
     */
    private CountTimeUitls timer;
    /**
     * Timeline clock in milliseconds. While a view is in a playing state it follows the player
     * position, otherwise each tick adds 500.
     */
    int elapsedTime;//当前视频播放的时间

    public PlaybackADVideoPresenterImpl(Context context){
        this.context = context;
    }

    public void setADVideoContainer(ViewGroup container) {
        this.container = container;
    }

    public void setADVideoContainerConfig(VideoViewConfig config) {
        if (config == null) return;
        this.bgColor = config.getBgColor();
    }

    @Override
    public void startADVideo(TipVideoDataTransfer entity) {
        // Without a context, container or entity nothing can play, so the stop listener is told at
        // once and the caller does not wait for an ad that never starts.
        if (context == null || container == null || entity == null) {
            notifyADVideoStop();
            return;
        }
        videoInfoList = entity.getVideoInfoList();

        totalDuration = entity.getTotalDuration();
        ADConfig adConfig = new ADConfig();
        // ADConfig takes whole seconds, so 15000 ms gives 15 and 15500 ms also gives 15.
        adConfig.setDuration(totalDuration / 1000);
        adConfig.setSkipAD(entity.isSkipAd());
        if (null != adVideoListener) adVideoListener.onADPrepare(adConfig);
        // Stopping first means a repeated start never leaves two timers running, and the new ad
        // starts at 0.
        stopTimer();
        elapsedTime = 0;
        startTimer();
    }

    /**
     * 播放广告视频
     * @param path  视频路径
     */
    public void startVideo(String path, int startOffset) {
        // Does nothing for an empty path; a view is created only on first use or after
        // releaseVideoView cleared it.
        if (TextUtils.isEmpty(path) || context == null) return;
        if (videoView == null) {
            initADVideoView();
        }

        // Runs on every call, since a freshly created view is not yet attached; the method itself
        // skips a view that is already a child.
        addADVideoViewToContainer();
        // The segment's start time is set as the offset before the path, so the player maps the
        // segment onto the ad timeline.
        videoView.setStartOffset(startOffset);
        videoView.setVideoPath(path);
    }

    /**
     * 初始化广告控件
     */
    @Override
    public void initADVideoView(){
        if (context == null) return;
        // A new view is built each time. Registering this object as both listeners routes its
        // state changes and preparation to onStateChange and onPrepared.
        videoView = new MtVideoView(context);

        if (bgColor != -1) {
            videoView.setBackgroundColor(bgColor);
        }

        videoView.setOnVideoStateChangeListener(this);
        videoView.setOnPreparedListener(this);
    }

    /**
     * 视频状态监听器实现
     */
    @Override
    public void onStateChange(int state, String message) {
        String url = "";
        // Quality statistics and load errors are sent only when MtConfig.isProxy is false.
        if (!MtConfig.isProxy) {
            url = videoView == null ? "url is empty" : videoView.getVideoPath();
            QualityStatistical.getInstance().startSendStatistical(url, state);
        }
        switch (state) {
            //状态：播放中
            case 1:
                playing = true;
                break;
            //状态：播放失败
            case 3:
                playing = false;
                if (!MtConfig.isProxy) {
                    // Play type "4" is sent for live and "5" for anything else.
                    LoadErrorReporter.report(url, message,
                            MtConfig.cid, MtConfig.playType == HtConfig.TYPE_LIVE ? "4" : "5",
                            MtConfig.pid, MtConfig.rid, MtConfig.xid, MtConfig.hostGroup);
                }

                //播放失败,重试播放下一个地址
                if (currentVideoInfo != null && currentVideoInfo.getUrlList() != null && currentVideoInfo.getCurrentIndex() < currentVideoInfo.getUrlList().size() - 1) {
                    // Releasing the view and advancing the URL index lets the next timer tick start
                    // the segment's next URL in a new view.
                    releaseVideoView();
                    // With three URLs and index 1, the index becomes 2 and the timer keeps
                    // running, so the next tick starts URL 2 in a new view. At index 2 no fallback
                    // is left and the code falls through.
                    currentVideoInfo.setCurrentIndex(currentVideoInfo.getCurrentIndex() + 1);
                    break;
                }
                // No URL remains for this segment, so the clock halts and listeners get status 4.
                stopTimer();
                if (adVideoListener != null) {
                    adVideoListener.onADVideoStatusChange(4, message);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 将广告控件添加到广告显示容器内
     */
    @Override
    public void addADVideoViewToContainer() {

        if (videoView == null || container == null) return;
        int childIndex = container.indexOfChild(videoView);
        // addView would fail for a view that already has a parent, so an attached view is left as
        // is.
        if (childIndex >= 0) return;
        container.addView(videoView);
    }

    /**
     * 停止播放
     */
    @Override
    public void stopADVideo(){
        // The stop listener and status 5 are both reported even if the ad had already ended.
        stopped = true;
        stopTimer();
        releaseVideoView();
        notifyADVideoStop();
        if (adVideoListener != null){
            adVideoListener.onADVideoStatusChange(5, "");
        }
    }

    /**
     * 开启计时器
     */
    private void startTimer() {

        // Each call makes a new timer and overwrites the field, so callers run stopTimer first, as
        // startADVideo and play do.
        timer = new CountTimeUitls(0, 1000);
        timer.startTime(new Runnable() {
            @Override
            public void run() {

                // The tick body is handed to HandlerUtil.runOnUiThread because it reads and
                // changes the video view and the container.
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        int elapsedTime;
                        if(isPlayingState(videoView)) {
                            elapsedTime = videoView.getCurrentPosition();
                            PlaybackADVideoPresenterImpl.this.elapsedTime = elapsedTime;
                        } else {
                            // Assigns the field and the local at once, so with no view playing,
                            // 3000 becomes 3500 on this tick.
                            elapsedTime = PlaybackADVideoPresenterImpl.this.elapsedTime += 500;
                        }

                        PlaybackADVideoPresenterImpl owner = PlaybackADVideoPresenterImpl.this;

                        // A totalDuration of 0 or less turns this end check off, and the ad then
                        // runs until stopped.
                        if(totalDuration > 0 && elapsedTime >= totalDuration) {
                            releaseVideoView();
                            stopTimer();
                            notifyADVideoStop();
                            if (adVideoListener != null) {
                                adVideoListener.onADVideoStatusChange(3, "");
                            }
                            return;
                        }

                        if(videoInfoList != null && videoInfoList.size() > 0) {
                            VideoInfo videoInfo = null;
                            int size = videoInfoList.size();

                            for(int i = 0; i < size; i++) {
                                videoInfo = videoInfoList.get(i);
                                int videoStartTime = videoInfo.getStartTime();
                                int videoEndTime = videoInfo.getEndTime();

                                // Windows are half-open. For segments [0,5000) and [5000,12000),
                                // elapsed 5000 picks the second.
                                if(videoStartTime <= elapsedTime && elapsedTime < videoEndTime) break;
                                // With no match, the last segment examined would otherwise stay in
                                // videoInfo. Clearing it means elapsed 12000 with the segments
                                // above selects nothing.
                                if(i == size - 1) videoInfo = null;
                            }

                            currentVideoInfo = videoInfo;

                            try {
                                if(videoInfo != null && videoInfo.getUrlList() != null && videoInfo.getUrlList().size() > 0) {
                                    String url = "";
                                    int currentIndex = videoInfo.getCurrentIndex();
                                    int urlListSize = videoInfo.getUrlList().size();

                                    // An index past the list leaves url empty, and the loop below
                                    // then finds nothing to try.
                                    if(currentIndex < urlListSize) {
                                        url = videoInfo.getUrlList().get(currentIndex);
                                    }

                                    // Empty entries are skipped and the saved index moves with
                                    // them, so later ticks start from the first non-empty URL.
                                    while (TextUtils.isEmpty(url) && ++currentIndex < urlListSize) {
                                        url = videoInfo.getUrlList().get(currentIndex);
                                        videoInfo.setCurrentIndex(currentIndex);
                                    }

                                    if(TextUtils.isEmpty(url)) {
                                        // With no usable URL, a view that is playing or still
                                        // attached is released, so nothing plays in this part of
                                        // the timeline.
                                        if(isPlayingState(owner.videoView) || (owner.container != null && owner.videoView != null && owner.container.indexOfChild(owner.videoView) >= 0)) {
                                            releaseVideoView();
                                        }
                                    } else {
                                        //如果当前播放地址属于该片段的地址列表内，只校正进度。反之，播放该片段的视频地址
                                        if(owner.videoView != null && videoInfo.getUrlList().contains(owner.videoView.getVideoPath())
                                                && owner.videoView.getCurrentState() != 0
                                                && owner.videoView.getCurrentState() != 4) {

                                            //当前播放进度与计时进度相差大于2秒时，强制进行seek
                                            if(Math.abs(elapsedTime - owner.videoView.getCurrentPosition()) > 2000
                                                    && owner.videoView.getCurrentState() != 0
                                                    && owner.videoView.getCurrentState() != 4) {
                                                //以该切片开始位置作为偏移量进行seek
                                                owner.videoView.setStartOffset(videoInfo.getStartTime());
                                                // Runs only for a view already on one of this
                                                // segment's URLs, when it has drifted more than 2000
                                                // ms. With start 5000, elapsed 9000 and player
                                                // position 6000, the view seeks to 9000 with offset
                                                // 5000.
                                                owner.videoView.seekToByOffset(elapsedTime);
                                            }
                                        } else {
                                            // Starts this segment's URL; once the new view leaves
                                            // states 0 and 4, later ticks take the
                                            // drift-correction branch instead.
                                            startVideo(url, videoInfo.getStartTime());

                                            //计时进度超出切片开始位置2秒以上时，seek到计时进度
                                            if(owner.videoView != null && elapsedTime - videoInfo.getStartTime() > 2000) {
                                                // Elapsed 7500 in a segment starting at 5000 is 2500
                                                // ms in, which is over 2000, so the new view seeks
                                                // to 7500; at 6000 it plays from the segment start.
                                                owner.videoView.seekToByOffset(elapsedTime);
                                            }
                                        }

                                    }
                                }

                            } catch (Exception e) {
                                // A failure while switching segments is reported as status 3 with
                                // the exception text, but the timer keeps running.
                                if(owner.adVideoListener != null) {
                                    owner.adVideoListener.onADVideoStatusChange(3, e.toString());
                                }
                            }
                        }

                        // Whole seconds left, with integer division: total 15000 and elapsed 6000
                        // report 9.
                        if(null != adVideoListener) adVideoListener.OnADCountDownTime((totalDuration - PlaybackADVideoPresenterImpl.this.elapsedTime) / 1000);
                    }
                });
            }
        });
    }

    /**
     * 关闭计时器
     */
    final void stopTimer() {
        if (timer != null) {
            // Nulling the field after stopping lets the next startTimer create a new timer.
            timer.stopTime();
            timer = null;
        }
    }

    static boolean isPlayingState(MtVideoView videoView) {
        int currentState = 0;
        if(videoView != null) {
            currentState = videoView.getCurrentState();
        }

        // Only states 1, 2 and 5 count as playing; a null view counts as not playing.
        return  (videoView != null) && (currentState == 1 || currentState == 5 || currentState == 2);
    }

    final void notifyADVideoStop() {
        if (stopListener != null) {
            stopListener.onADVideoStop();
        }
    }

    final void releaseVideoView(){
        if (videoView == null) return;
        // The view is stopped and removed from the container before it is destroyed, and the field
        // is cleared so startVideo builds a fresh one.
        videoView.stop();
        if (container != null) {
            container.removeView(videoView);
        }
        videoView.destroy();
        videoView = null;
    }

    @Override
    public void onPrepared(int duration) {

        // Status 2 goes out only after state 1 has set playing.
        if (adVideoListener != null && playing) {
            adVideoListener.onADVideoStatusChange(2, "");
        }
    }

    public void setAdVideoStatusChangeListener(OnADVideoListener listener) {
        this.adVideoListener = listener;
    }

    public void setOnADVideoStopListener(OnADVideoStopListener listener) {
        this.stopListener = listener;
    }

    public void play() {
        if(stopped || videoView == null) return;
        // Resumes only a view in state 2. The timer restarts without resetting elapsedTime, so the
        // clock continues from where pause froze it.
        if(videoView.getCurrentState() == 2){
            videoView.play();
            stopTimer();
            startTimer();
        }
    }

    public void pause() {
        // The timer stops before the view check, so the clock freezes even when the view is not in
        // state 1.
        stopTimer();
        if(videoView != null && videoView.getCurrentState() == 1) {
            videoView.pause();
        }
    }

    /**
     * 释放广告视频播放器
     */
    @Override
    public void release(){
        // Clears context and container. A later startADVideo therefore ends at its null check, and
        // the stop listener it would notify is null too.
        releaseVideoView();
        stopTimer();
        context = null;
        container = null;
        stopListener = null;
        adVideoListener = null;
        playing = false;
        stopped = false;
    }

    /**
     * 广告视频结束监听
     */
    public interface OnADVideoStopListener {
        void onADVideoStop();
    }
}
