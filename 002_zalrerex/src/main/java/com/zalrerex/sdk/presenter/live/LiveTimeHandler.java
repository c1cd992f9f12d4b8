/*
 * Keeps the live playback timeline, shared process-wide as a singleton, against which queued
 * commands are timed. Reports in the form "prefix:seconds" set the current time. After the first
 * report, a single-thread scheduler advances it by 0.2 every 200 ms until the next report.
 * getPlayDuration adds the camera start offset to that time, or uses the video player time plus
 * initDuration when no report has arrived, and then subtracts the command delay. reset stops the
 * ticker, and resetAll also clears the offsets.
 */
package com.zalrerex.sdk.presenter.live;

import android.text.TextUtils;

import com.zalrerex.sdk.HtSdk;
import com.zalrerex.sdk.log.ZalreRexLogger;

import java.math.BigDecimal;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 直播时间轴处理
 */
public class LiveTimeHandler {
    private static final String TAG = LiveTimeHandler.class.getName();
    private static LiveTimeHandler instance;
    private double startTime = 0;
    /**
     * A value of -1 means no time report has arrived since the last reset; any value at or below 0
     * makes getPlayDuration use the player's time.
     */
    private double currentTime = -1;
    private double initDuration;//初始PPT时间
    private int cmdDelay;//指令延迟
    /**
     * Guards the rounded write of currentTime.
     */
    private Object lock = new Object();
    private AtomicBoolean timingStarted = new AtomicBoolean();
    private ScheduledFuture<?> scheduledFuture;
    private ScheduledExecutorService executor;

    private LiveTimeHandler() {
    }

    public static LiveTimeHandler getInstance() {
        // Created lazily on first use.
        if (instance == null) {
            synchronized (LiveTimeHandler.class) {
                if (instance == null) {
                    instance = new LiveTimeHandler();
                }
            }
        }
        return instance;
    }

    public void setCmdDelay(int seconds) {
        cmdDelay = seconds;
    }

    public void setInitDuration(float duration) {
        initDuration = duration;
    }

    /**
     * 设置开始时间
     *
     * @param start
     */
    public void setStartTime(double start) {
        startTime = start;
    }

    /**
     * 接收播放时间轴并处理
     *
     * @param data
     */
    public void setDisposeTime(String data) {
        ZalreRexLogger.i(TAG + "setDisposeTime:" + data);
        if (TextUtils.isEmpty(data) || !data.contains(":")) {
            return;
        }
        double playedDuration = 0;
        data = data.replace("\r", "");
        // The value is the text after the first colon, with carriage returns removed; for example,
        // "t:35.4\r" gives 35.4.
        String timeStr = data.substring(data.indexOf(":") + 1);
        if (TextUtils.isEmpty(timeStr)) {
            return;
        }
        try {
            // A value that fails to parse leaves playedDuration at 0, which is still applied and
            // still starts the ticker.
            playedDuration = Double.parseDouble(timeStr);
        } catch (NumberFormatException e) {
            ZalreRexLogger.e(e.getMessage());
        }
        updateCurrentTime(playedDuration);
        // The ticker starts only on the first report after a reset; later reports just overwrite
        // currentTime.
        if (!timingStarted.get()) {
            timingStarted.set(true);
            startTiming();
        }
    }

    /**
     * 获取播放时长（ppt和视频时间轴）
     *
     * @return 根据PPT时间和视频时间处理后的播放时长
     */
    public double getPlayDuration() {
        double playedDuration;
        if (currentTime > 0) {
            // For example, with startTime 100, currentTime 35.4 and cmdDelay 2, the result is
            // 133.4.
            playedDuration = startTime + currentTime;
        } else {
            playedDuration = HtSdk.getInstance().getVideoFloatCurrentTime() + initDuration;
        }
        return playedDuration - cmdDelay;
    }

    /**
     * 操作更新时间轴
     */
    public void startTiming() {
        // Cancels any running ticker first, so only one advances currentTime. The executor is
        // created once and reused.
        cancelTiming();
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        scheduledFuture =
                executor.scheduleAtFixedRate(new ScheduledRunnable(), 0, 200, TimeUnit.MILLISECONDS);
    }

    private void cancelTiming() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
        scheduledFuture = null;
    }

    private void updateCurrentTime(double time) {
        synchronized (lock) {
            // Rounds half-up to two decimals, so repeated 0.2 steps stay exact at two places, for
            // example 35.6 to 35.8.
            currentTime = new BigDecimal(time).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
    }

    public void reset() {
        timingStarted.set(false);
        // Returning to -1 makes getPlayDuration use the player time until the next report.
        currentTime = -1;
        cancelTiming();
    }

    public void resetAll() {
        reset();
        initDuration = 0;
        cmdDelay = 0;
        startTime = 0;
    }

    public void release() {
        resetAll();
        // Clearing the instance makes the next getInstance build a fresh handler.
        instance = null;
    }

    class ScheduledRunnable implements Runnable {
        @Override
        public void run() {
            // Adds 0.2 seconds per run to match the 200 ms period.
            updateCurrentTime(currentTime + 0.2);
        }
    }
}
