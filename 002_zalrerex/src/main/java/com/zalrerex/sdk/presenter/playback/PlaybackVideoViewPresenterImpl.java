/*
 * Drives segmented playback from a millisecond position clock. play() reads the total duration and
 * starts a 500 ms fixed-rate task on a single-thread scheduler. Each tick posts message 1 to
 * ProgressHandler, so updateProgress runs on the handler's looper thread. There it reads the
 * position from the active view, notifies the listener, and finishes at the end. It then passes
 * the position to playVideoAt, which picks the covering VideoInfo segment and starts, switches or
 * seeks the camera or desktop view, and to updateCameraVisibility, which applies camera show/hide
 * entries. seekTo and the line and index switches feed the same playVideoAt path; stop and
 * finishPlayback cancel the task and shut the scheduler down.
 */
package com.zalrerex.sdk.presenter.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zalrerex.sdk.event.OnUpdatePlayTimeListener;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.CDNItem;
import com.zalrerex.sdk.module.CameraOperateInfo;
import com.zalrerex.sdk.module.NetWorkEntity;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.module.VideoInfo;
import com.zalrerex.sdk.presenter.VideoViewPresenterImpl;
import com.zalrerex.sdk.widget.MtVideoView;
import com.zalrerex.utils.CheckListItemTime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PlaybackVideoViewPresenterImpl extends VideoViewPresenterImpl {

    /**
     * Playback clock in milliseconds, shared by seekTo, updateProgress and playVideoAt; stop
     * resets it to 0, and play resets it when it is at or past the end.
     */
    private int position = 0;
    /**
     * Set only in play() as seconds times 1000; while it is 0 the end-of-playback checks in seekTo
     * and updateProgress never fire.
     */
    private int durationMillis;

    /**
     * Remembered so that views started later in playVideoAt get the same speed.
     */
    private float playSpeed = 1f;
    /**
     * Segment picked by the last playVideoAt call, or null when no segment covers the position;
     * the line and index methods all act on it.
     */
    private VideoInfo currentVideoInfo = null;
    /**
     * Maps the keys handed out by getVideoSwitchLines to URLs, for switchVideoLine to resolve.
     */
    private HashMap<String, String> lineUrls = new HashMap<>();

    private OnUpdatePlayTimeListener updatePlayTimeListener;
    private OnVideoHideListener videoHideListener;

    /**
     * Built with the no-argument Handler constructor, so its messages run on the looper of the
     * thread that constructs the presenter.
     */
    private final ProgressHandler messageHandler = new ProgressHandler(this);
    private ScheduledFuture<?> progressTask;
    private ScheduledExecutorService scheduler;

    /**
     * Seek target kept until refreshVideo or checkIfAvailableUrl consumes it, so a URL switch in
     * between restarts at the seek target; 0 means none, so a seek to 0 falls back to position.
     */
    private int pendingSeekPosition = 0;
    /**
     * Set by refreshVideo to make playVideoAt restart a view even when it already holds a URL of
     * the segment; also suppresses the retryPolicy reset and is cleared after the restart.
     */
    private boolean urlSwitching = false;

    public PlaybackVideoViewPresenterImpl(Context context) {
        super(context);
    }

    /**
     * 设置播放进度事件回调
     */
    public void setOnUpdatePlayTimeListener(OnUpdatePlayTimeListener listener) {
        updatePlayTimeListener = listener;
    }

    /**
     * 视频隐藏事件监听
     */
    public void setOnVideoHideListener(OnVideoHideListener listener) {
        videoHideListener = listener;
    }

    @Override
    public void setVideoContainer(ViewGroup viewGroup) {
        position = getCurrentPosition();
        super.setVideoContainer(viewGroup);
    }

    @Override
    public void seekTo(int time) {
        // Synchronized on the same monitor as updateProgress, so a tick cannot interleave with a
        // seek.
        synchronized (this) {
            // The timer is stopped first so that no tick overwrites position while the seek is
            // applied.
            stopTimer();
            position = time;
            // Seeking to or past the end finishes instead: with durationMillis 60000,
            // seekTo(60000) calls finishPlayback and does not restart the timer.
            if (durationMillis > 0 && position >= durationMillis) {
                finishPlayback();
                return;
            }
            pendingSeekPosition = position;
            playVideoAt(position);
            if (isVideoActive(videoView)) {
                updateCameraVisibility(position);
            }
            // Drops a tick already posted before stopTimer, so it cannot replace the new position
            // with the view's old one.
            messageHandler.removeMessages(1);
            if (updatePlayTimeListener != null) {
                updatePlayTimeListener.onUpdatePlayTime(position);
            }
            // The restarted task's first tick runs with no delay.
            startTimer();
        }
    }

    /**
     * 获取播放时间
     */
    @Override
    public int getCurrentPosition() {
        return position;
    }

    /**
     * 更新视频播放时间
     */
    protected final void updateProgress() {
        synchronized (this) {
            // A null task means the timer was stopped, so a message that was queued before
            // stopTimer does nothing here.
            if (progressTask == null) {
                return;
            }

            // The camera view takes precedence over the desktop view as the source of the clock.
            if (isVideoActive(videoView)) {
                position = videoView.getCurrentPosition();
            } else if (isVideoActive(desktopVideoView)) {
                position = desktopVideoView.getCurrentPosition();
            } else {
                //没有正在播放的视图时，按定时器间隔自增500
                position += 500;
            }

            if (updatePlayTimeListener != null) {
                updatePlayTimeListener.onUpdatePlayTime(position);
            }
            // The listener still receives the final position before playback finishes.
            if (durationMillis > 0 && position >= durationMillis) {
                finishPlayback();
                return;
            }
            // Calling this on every tick is what moves playback into the next segment once
            // position crosses a segment's end, and resyncs a view that drifts by more than 2000
            // ms.
            playVideoAt(position);
            if (isVideoActive(videoView)) {
                updateCameraVisibility(position);
            }
        }
    }

    /**
     * Called on the scheduler thread; posting to the handler moves updateProgress onto the
     * handler's thread.
     */
    protected final void scheduleUpdate() {
        messageHandler.sendEmptyMessage(1);
    }

    /**
     * Static, and holds the presenter only weakly, so pending messages do not keep it reachable.
     */
    static class ProgressHandler extends Handler {
        private final WeakReference<PlaybackVideoViewPresenterImpl> presenterRef;

        public ProgressHandler(PlaybackVideoViewPresenterImpl presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackVideoViewPresenterImpl presenter = presenterRef.get();
            if (presenter != null) {
                presenter.updateProgress();
            }
        }
    }

    /**
     * Looks the presenter up again on every run and posts nothing once the reference is cleared.
     */
    class ScheduledRunnable implements Runnable {
        private WeakReference<PlaybackVideoViewPresenterImpl> presenterRef;

        public ScheduledRunnable(PlaybackVideoViewPresenterImpl presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void run() {
            PlaybackVideoViewPresenterImpl presenter = presenterRef.get();
            if (presenter != null) {
                presenter.scheduleUpdate();
            }
        }
    }

    /**
     * 开始定时器
     */
    private void startTimer() {
        // Marks video as playing in a shared singleton; stopTimer clears the mark.
        CheckListItemTime.InstanceHolder.getInstance().setVideoPlaying(true);
        // The scheduler is created lazily and reused across restarts until stop or finishPlayback
        // shuts it down and nulls it.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // The 500 ms period matches the 500 added per tick in updateProgress when no view is
        // active. Callers cancel the previous task first: seekTo and play both call stopTimer
        // before this.
        progressTask = scheduler.scheduleAtFixedRate(new ScheduledRunnable(this), 0, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * 结束定时器
     */
    private void stopTimer() {
        if (progressTask != null) {
            // cancel(true) also interrupts a tick that is running.
            progressTask.cancel(true);
        }
        progressTask = null;
        CheckListItemTime.InstanceHolder.getInstance().setVideoPlaying(false);

        messageHandler.removeMessages(1);
    }

    @Override
    public void checkIfAvailableUrl(int duration) {
        super.checkIfAvailableUrl(duration);

        // Advances to the next URL only when duration exceeds the segment's by more than 5000. For
        // example, with a segment duration of 60000, a duration of 65001 moves on. The last URL is
        // never passed.
        if (currentVideoInfo != null && currentVideoInfo.getUrlList() != null
                && currentVideoInfo.getUrlList().size() > 0) {
            //用时间判断当前播放分片是否播放完成,播放完成则自动切换至下一个分片
            if (duration - currentVideoInfo.getDuration() > 5000) {
                int currentIndex = currentVideoInfo.getCurrentIndex();
                if (currentIndex < currentVideoInfo.getUrlList().size() - 1) {
                    currentVideoInfo.setCurrentIndex(currentIndex + 1);
                    refreshVideo();
                }
            }
        }
        // Any seek target is dropped after each check, so refreshVideo uses it only for a switch
        // made before the next check.
        pendingSeekPosition = 0;
    }

    /**
     * 获取可切换的视频线路
     *
     * @return List<String>
     */
    public List<String> getVideoSwitchLines() {
        // Rebuilt on every call so that keys from a previous segment no longer resolve.
        lineUrls.clear();
        List<String> list = new ArrayList<>();
        if (currentVideoInfo != null && currentVideoInfo.getUrlList() != null) {
            List<String> urlList = currentVideoInfo.getUrlList();
            for (int i = 0; i < urlList.size(); i++) {
                // Keys are "1000" followed by the URL index: index 0 gives "10000" and index 12
                // gives "100012".
                lineUrls.put("1000" + i, urlList.get(i));
                list.add("1000" + i);
            }
        }
        return list;
    }

    /**
     * 获取视频的分片信息
     */
    public NetWorkEntity getNetWork() {
        if (currentVideoInfo != null && currentVideoInfo.getUrlList() != null) {
            List<CDNItem> cdnItemList = new ArrayList<>();
            List<String> urlList = currentVideoInfo.getUrlList();
            for (int i = 0; i < urlList.size(); i++) {
                CDNItem item = new CDNItem();
                // Source names are 1-based, and the entry at the segment's currentIndex is flagged
                // as selected.
                item.setSourceName(String.valueOf(i + 1));
                if (i == currentVideoInfo.getCurrentIndex()) {
                    item.setIsSelected(true);
                } else {
                    item.setIsSelected(false);
                }
                cdnItemList.add(item);
            }
            return new NetWorkEntity(cdnItemList, null);
        }
        // Returns null when no segment is current or the segment has no URL list.
        return null;
    }

    public void setNetWork(int current) {
        if (currentVideoInfo == null) {
            return;
        }
        //设置index
        if (current >= 0) {
            currentVideoInfo.setCurrentIndex(current);
            refreshVideo();
        }
    }

    public void switchVideoLine(String lineKey) {
        if (currentVideoInfo == null) {
            return;
        }
        String url = lineUrls.get(lineKey);
        // The URL is looked up from the key map filled by getVideoSwitchLines, so that method must
        // have run for the current segment.
        currentVideoInfo.setUrl(url);

        //同时设置分片的index
        List<String> urlList = currentVideoInfo.getUrlList();
        if (urlList != null && !urlList.isEmpty()) {
            // indexOf returns the first match, so with duplicate URLs the earliest index is
            // selected.
            int i = urlList.indexOf(url);
            if (i >= 0) {
                currentVideoInfo.setCurrentIndex(i);
            }
        }
        refreshVideo();
    }

    public void loadNextUrl() {
        if (currentVideoInfo == null) {
            return;
        }
        int index = getCurrentVideoIndex();
        // Wraps to the start: with 3 URLs, index 2 moves to 0. An empty list also gives 0.
        if (index < getCurrentVideoUrlSize() - 1) {
            setCurrentVideoIndex(index + 1);
        } else {
            setCurrentVideoIndex(0);
        }
    }

    /**
     * 获取当前视频的分片
     */
    public int getCurrentVideoIndex() {
        if (currentVideoInfo == null) {
            return -1;
        }
        return currentVideoInfo.getCurrentIndex();
    }

    /**
     * 获取可用的视频分片数量
     */
    public int getCurrentVideoUrlSize() {
        if (currentVideoInfo == null) {
            return 0;
        }
        List<String> urlList = currentVideoInfo.getUrlList();
        if (urlList == null) {
            return 0;
        }
        return urlList.size();
    }

    /**
     * 设置当前视频的分片
     */
    public void setCurrentVideoIndex(int currentIndex) {
        // Requires a current segment; loadNextUrl checks this before calling it.
        currentVideoInfo.setCurrentIndex(currentIndex);
        refreshVideo();
    }

    /**
     * 重新开始播放
     */
    private void refreshVideo() {
        urlSwitching = true;
        // The pending seek target wins over the live clock, and both the target and the
        // urlSwitching flag are consumed by the following playVideoAt.
        if (pendingSeekPosition != 0) {
            playVideoAt(pendingSeekPosition);
        } else {
            playVideoAt(position);
        }
        pendingSeekPosition = 0;
    }

    /**
     * 切换播放视频
     *
     * @param position 播放位置
     */
    private synchronized void playVideoAt(int position) {
        // Segments come from the shared PlaybackInfo singleton, not from this presenter.
        List<VideoInfo> list = PlaybackInfo.getInstance().getVideoInfoList();

        if (list == null || list.size() <= 0) {
            return;
        }

        VideoInfo videoInfo = null;
        int size = list.size();

        // Linear scan over half-open ranges: with segments [0,60000) and [60000,90000), position
        // 60000 selects the second one.
        for (int i = 0; i < size; i++) {
            videoInfo = list.get(i);
            int start = videoInfo.getStartTime();
            int end = videoInfo.getEndTime();

            if (start <= position && position < end) {
                break;
            } else if (i == size - 1) {
                // When no segment matches, videoInfo is nulled after the last one, so
                // currentVideoInfo becomes null.
                videoInfo = null;
            }
        }
        currentVideoInfo = videoInfo;

        try {
            if (videoInfo == null || videoInfo.getUrlList() == null || videoInfo.getUrlList().size() <= 0) {
                // A view counts as present if it is active or still a child of its container; each
                // present view is stopped and its retry state reset.
                if (isVideoActive(desktopVideoView) || (desktopContainer != null && desktopVideoView != null && desktopContainer.indexOfChild(desktopVideoView) >= 0)) {
                    if (retryPolicy != null) {
                        retryPolicy.reset();
                    }
                    stopShareDesktop();
                }

                if (isVideoActive(videoView) || (videoContainer != null && videoView != null && videoContainer.indexOfChild(videoView) >= 0)) {
                    if (retryPolicy != null) {
                        retryPolicy.reset();
                    }
                    stopVideo();
                }
                return;
            }

            // Defaults to the segment's own URL, and is replaced by the list entry at currentIndex
            // when that index is in range.
            String url = videoInfo.getUrl();
            int totalCount = videoInfo.getUrlList().size();
            int index = videoInfo.getCurrentIndex();
            if (index < totalCount) {
                url = videoInfo.getUrlList().get(index);
            }
            // Skips empty entries forward and saves the new index: with ["", "", "b"] and index 0,
            // playback uses "b" and the index becomes 2.
            while (TextUtils.isEmpty(url)) {
                if (++index < totalCount) {
                    url = videoInfo.getUrlList().get(index);
                    videoInfo.setCurrentIndex(index);
                } else {
                    break;
                }
            }

            if (TextUtils.isEmpty(url)) {
                if (isVideoActive(desktopVideoView) || (desktopContainer != null && desktopVideoView != null && desktopContainer.indexOfChild(desktopVideoView) >= 0)) {
                    stopShareDesktop();
                }

                if (isVideoActive(videoView) || (videoContainer != null && videoView != null && videoContainer.indexOfChild(videoView) >= 0)) {
                    stopVideo();
                }
                return;
            }

            // Type "video" plays on the camera view and "desktop" on the desktop view; the other
            // view is stopped first, so only one of them plays.
            if (videoInfo.getType().equals("video")) {
                if (isVideoActive(desktopVideoView) || (desktopContainer != null && desktopVideoView != null && desktopContainer.indexOfChild(desktopVideoView) >= 0)) {
                    stopShareDesktop();
                }
                // Restarts when there is no view, when its path is not one of the segment's URLs,
                // when its state is 0 or 4, or when a URL switch is pending.
                if (videoView == null || !videoInfo.getUrlList().contains(videoView.getVideoPath()) || videoView.getCurrentState() == 0 || videoView.getCurrentState() == 4 || urlSwitching) {
                    if (!urlSwitching && retryPolicy != null) {
                        retryPolicy.reset();
                    }
                    startVideo(url, videoInfo.getStartTime());
                    urlSwitching = false;
                    if (videoView != null) {
                        //服务端分段播放，每段时长不一致。本地播放从零开始，需偏移
                        if (position - videoInfo.getStartTime() > 2000) {
                            videoView.seekToByOffset(position);
                        }
                        videoView.setSpeed(playSpeed);
                    }
                } else if (Math.abs(position - videoView.getCurrentPosition()) > 2000 && videoView.getCurrentState() != 0 && videoView.getCurrentState() != 4) {
                    // The start offset is set before seeking, so the absolute position maps into
                    // the local file.
                    videoView.setStartOffset(videoInfo.getStartTime());
                    videoView.seekToByOffset(position);
                }
            } else if (videoInfo.getType().equals("desktop")) {
                if (isVideoActive(videoView) || (videoContainer != null && videoView != null && videoContainer.indexOfChild(videoView) >= 0)) {
                    stopVideo();
                }
                if (desktopVideoView == null || !videoInfo.getUrlList().contains(desktopVideoView.getVideoPath()) || desktopVideoView.getCurrentState() == 0 || desktopVideoView.getCurrentState() == 4 || urlSwitching) {
                    if (!urlSwitching && retryPolicy != null) {
                        retryPolicy.reset();
                    }
                    startShareDesktop(url, videoInfo.getStartTime());
                    urlSwitching = false;

                    //服务端分段播放，每段时长不一致。本地播放从零开始，需偏移
                    if (position - videoInfo.getStartTime() > 2000) {
                        desktopVideoView.seekToByOffset(position);
                    }
                    desktopVideoView.setSpeed(playSpeed);
                } else if (Math.abs(position - desktopVideoView.getCurrentPosition()) > 2000 && desktopVideoView.getCurrentState() != 0 && desktopVideoView.getCurrentState() != 4) {
                    desktopVideoView.setStartOffset(videoInfo.getStartTime());
                    desktopVideoView.seekToByOffset(position);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 执行摄像头操作
     *
     * @param position 播放时间
     */
    private boolean updateCameraVisibility(int position) {
        boolean visible = false;

        // Camera operations come from the PlaybackInfo singleton; with none, an active camera view
        // is hidden.
        List<CameraOperateInfo> list = PlaybackInfo.getInstance().getCameraOperateInfoList();

        if (list == null || list.size() <= 0) {
            if (isVideoActive(videoView)) {
                if (videoHideListener != null) {
                    videoHideListener.onVideoHide();
                }
                hideVideoView();
            }
            return false;
        }
        int size = list.size();
        CameraOperateInfo operateInfo = null;
        // The scan stops at the first entry later than position. Example with 101@1000, 102@5000,
        // 101@8000: position 3000 ends visible, while 6000 ends hidden.
        for (int i = 0; i < size; i++) {
            operateInfo = list.get(i);

            if (operateInfo.getType().equals("101")) {
                if (operateInfo.getTime() > position || i == size - 1) {
                    visible = false;
                    break;
                }

                visible = true;
            } else if (operateInfo.getType().equals("102")) {
                if (operateInfo.getTime() > position) {
                    break;
                }
                visible = false;
            }
        }

        // Visibility is applied only while the camera view is active, but the computed value is
        // returned either way.
        if (isVideoActive(videoView)) {
            if (visible) {
                showVideoView();
            } else {
                if (videoHideListener != null) {
                    videoHideListener.onVideoHide();
                }
                hideVideoView();
            }
        }
        return visible;
    }

    @Override
    public void play() {
        ZalreRexLogger.i("开始播放");
        // The cast applies before the multiplication, so a duration of 90 becomes 90000 ms.
        durationMillis = (int) PlaybackInfo.getInstance().getDurationLong() * 1000;

        // A non-positive duration is logged and no timer starts.
        if (durationMillis <= 0) {
            ZalreRexLogger.e(String.format("视频播放总时长为%d,数值错误", durationMillis));
            return;
        }

        // Playing again after reaching the end restarts from 0.
        if (position >= durationMillis) {
            position = 0;
        }

        // Only views in state 2 are resumed here; the first tick's playVideoAt starts or switches
        // anything else.
        playIfPrepared(videoView);
        playIfPrepared(desktopVideoView);

        if (updatePlayTimeListener != null) {
            updatePlayTimeListener.onUpdatePlayTime(position);
        }

        // Stopping before starting keeps repeated play() calls from stacking tasks.
        stopTimer();
        startTimer();
        paused = false;
    }

    private static void playIfPrepared(MtVideoView v) {
        if (v != null && v.getCurrentState() == 2) {
            v.play();
        }
    }

    @Override
    public int pause() {
        ZalreRexLogger.i("暂停播放");
        stopTimer();
        // When both views are active, the desktop position is read last and is the one returned;
        // when neither is active, the earlier pausePosition is returned.
        if (isVideoActive(videoView)) {
            pausePosition = videoView.getCurrentPosition();
            videoView.pause();
        }
        if (isVideoActive(desktopVideoView)) {
            pausePosition = desktopVideoView.getCurrentPosition();
            desktopVideoView.pause();
        }

        paused = true;
        return pausePosition;
    }

    @Override
    public void stop() {
        stopTimer();
        super.stop();

        // shutdownNow ends the scheduler thread; the next startTimer creates a new scheduler.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        // The clock and the camera flags are reset, so the next play() starts from the beginning.
        position = 0;
        cameraHidden = false;
        cameraShown = false;
    }

    private void finishPlayback() {
        stopTimer();
        super.stop();
        // Unlike stop(), the position is kept and the status is set to 3.
        setCurrentStatus(3);
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * 设置播放速度
     *
     * @param speed 播放速度
     */
    public void setPlaySpeed(float speed) {
        // Stored so that views started later pick it up in playVideoAt.
        this.playSpeed = speed;
        if (videoView != null) {
            videoView.setSpeed(speed);
        }
        if (desktopVideoView != null) {
            desktopVideoView.setSpeed(speed);
        }
    }

    /**
     * 获取当前播放速度
     */
    public float getPlaySpeed() {
        return this.playSpeed;
    }

    @Override
    public void release() {
        // Listeners are cleared before the base release.
        updatePlayTimeListener = null;
        videoHideListener = null;
        super.release();
    }

    /**
     * 回放视频隐藏监听器
     */
    public interface OnVideoHideListener {
        /**
         * 视频隐藏回调
         */
        void onVideoHide();
    }
}
