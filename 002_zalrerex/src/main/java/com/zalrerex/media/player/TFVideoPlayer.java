/*
 * Hosts a TFVideoView inside a black, full-size frame and exposes it through IPlayer and
 * MediaPlayerControl, forwarding playback calls and keeping a StatsReporter's status in step with
 * them. setDataSource checks the source and the network, then resolves the source asynchronously
 * through VideoUrlResolver. On the handler's thread, the result either sets the video path and
 * starts tracking, or goes to the validate-fail or live-not-found listener. The media-player
 * listener setters wrap the caller's listener so the reporter status changes before the caller is
 * told. App id, access key, live flag and the config reporter are static PlayerConfig fields, so
 * every player in the process shares them.
 */
package com.zalrerex.media.player;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.zalrerex.media.player.config.PlayerConfig;
import com.zalrerex.media.player.net.VideoUrlResolver;
import com.zalrerex.media.player.report.ReporterFactory;
import com.zalrerex.media.player.interfaces.IPlayer;
import com.zalrerex.media.player.interfaces.OnLiveNotFoundListener;
import com.zalrerex.media.player.interfaces.ValidateFailListener;
import com.zalrerex.media.player.stats.StatsReporter;
import com.zalrerex.sdk.consts.ValidateFailCosts;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频播放器
 */

public class TFVideoPlayer extends FrameLayout implements MediaController.MediaPlayerControl, IPlayer {
    /**
     * This is the only child view, and every playback call goes through it. release() sets it to
     * null; after that only onResum, onPause, release and the posted resolver runnable check it
     * for null.
     */
    TFVideoView videoView;

    /**
     * The handler is created on the constructing thread, so it posts to that thread's looper.
     * setDataSource uses it to bring resolver results back, and release() empties its queue.
     */
    Handler handler = new Handler();
    /**
     * This reporter is separate from the static PlayerConfig.reporter set in the constructor. The
     * status values given to it here are 0 on stop and completion, 1 on start, prepare and
     * seek-complete while playing, 2 on pause, 3 on error and 4 when a seek starts during
     * playback.
     */
    StatsReporter reporter;//状态上报.

    ValidateFailListener validateFailListener;//参数错误回调.
    OnLiveNotFoundListener liveNotFoundListener;//直播未开始回调.
    /**
     * Set in onPause and read in onResum, so playback resumes only if it was running when the host
     * paused. It stays false until the first onPause.
     */
    private boolean wasPlayingBeforePause = false;

    public TFVideoPlayer(Context context) {
        this(context, null);
    }

    public TFVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TFVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // This assigns a static field, so each new player replaces the reporter that every player
        // in the process sees.
        PlayerConfig.reporter = ReporterFactory.create(getContext());

        setBackgroundColor(Color.BLACK);
        // 创建videoView
        videoView = new TFVideoView(getContext());
        //关闭videoView的touch操作
        videoView.touchControlsEnabled = false;
        // The video view fills and centres in this frame. With the inner view's touch controls
        // off, toggling is left to this container's onTouchEvent.
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        videoView.setLayoutParams(layoutParams);
        addView(videoView);

        reporter = new StatsReporter();
    }

    @Override
    public IPlayer setAppId(String appId) {
        // Static, so the last setAppId call from any player wins.
        PlayerConfig.appId = appId;
        return this;
    }

    @Override
    public IPlayer setAccessKey(String accessKey) {
        PlayerConfig.accessKey = accessKey;
        return this;
    }

    @Override
    public IPlayer setIsLive(boolean isLive) {
        // The flag goes to both the video view and the static PlayerConfig.live. isLive() reads
        // the static, so with two players it shows whichever one set it last.
        videoView.setIsLive(isLive);
        PlayerConfig.live = isLive;
        return this;
    }

    @Override
    public boolean isLive() {
        return PlayerConfig.live;
    }

    @Override
    public IPlayer setAutoPlay(boolean isAutoPlay) {
        videoView.setAutoPlay(isAutoPlay);
        return this;
    }

    @Override
    public IPlayer setVideoScaleMode(int scaleMode) {
        videoView.setVideoScaleMode(scaleMode);
        return this;
    }

    @Override
    public void setDataSource(final String dataSource) {
        // Reporting is disabled before any check, so a rejected source leaves it off. A later
        // start() then sees isEnabled() false and takes its startTrackingUrl branch.
        reporter.disable();
        // Null and empty both count as missing and give code 1004 without touching the network.
        if (TextUtils.isEmpty(dataSource)) {
            if (validateFailListener != null) {
                validateFailListener.onValidataFail(1004, ValidateFailCosts.DATASOURCE_VALUE_IS_NULL);
            }
            return;
        }

        Context context = getContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network counts as connected only when a manager exists and the active network is
        // both available and connected. No active network gives code 10002.
        boolean isConnected = false;
        if (manager != null
                && manager.getActiveNetworkInfo() != null
                && manager.getActiveNetworkInfo().isAvailable()
                && manager.getActiveNetworkInfo().isConnected()) {
            isConnected = true;
        }
        if (!isConnected) {
            if (null != validateFailListener) {
                validateFailListener.onValidataFail(10002, ValidateFailCosts.NETWORK_NOT_AVAIlABLE);
            }
            return;
        }

        // setDataSource returns before the result arrives. The caller's dataSource, not anything
        // in the response, is what gets played and tracked.
        VideoUrlResolver.resolve(dataSource, new VideoUrlResolver.ResolveCallback() {
            @Override
            public void onResolved(final String response) {
                // Post back to the handler's thread before touching videoView or the listeners.
                // release() drops runnables already queued here, and one posted after it stops.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView == null) return;
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Code 0 means the source is playable. type and vdoid default to 0
                                // and "0" when data or a key is absent; for example, {"code":0}
                                // tracks type 0 with video id "0".
                                if (jsonObject.optInt("code", -1) == 0) {
                                    int type = 0;
                                    String videoId = "0";
                                    JSONObject dataJson = jsonObject.optJSONObject("data");
                                    if (dataJson != null) {
                                        type = dataJson.optInt("type", 0);
                                        videoId = dataJson.optString("vdoid", "0");
                                    }
                                    videoView.setVideoPath(dataSource);
                                    reporter.startTracking(dataSource, 1, type, videoId);
                                    reporter.startReporting();
                                    StatsReporter.reportVisit(dataSource);
                                } else if (jsonObject.optInt("code", -1) == 107) {
                                    if (liveNotFoundListener != null) {
                                        String msg = jsonObject.optString("msg", "\u76f4\u64ad\u672a\u5f00\u59cb");
                                        liveNotFoundListener.OnLiveNotFound(msg);
                                    }
                                } else {
                                    if (validateFailListener != null) {
                                        String msg = jsonObject.optString("msg", ValidateFailCosts.FAIL);
                                        validateFailListener.onValidataFail(10003, msg);
                                    }
                                }
                            } catch (Exception e) {
                                // Malformed JSON is only logged, and no listener hears about it.
                                e.printStackTrace();
                            }
                        } else {
                            // An empty or null response is treated as a transport failure, code
                            // 10001.
                            if (null != validateFailListener) {
                                validateFailListener.onValidataFail(10001, ValidateFailCosts.IO_EXCEPTION);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed, so Android sends none of its later events
        // here. The controls therefore toggle once per touch, on the down event.
        if (videoView.isInPlaybackState()) {
            videoView.toggleMediaControlsVisiblity();
        }
        return false;
    }

    @Override
    public void start() {
        // Which reporter call runs depends on whether the reporter is still enabled. After stop()
        // has disabled it, startTrackingUrl gets the path the video view recorded in setVideoPath.
        videoView.start();
        if (reporter.isEnabled()) {
            reporter.setPlayerStatus(1);
        } else {
            reporter.startTrackingUrl(videoView.getVideoPath(), 1);
        }
    }

    @Override
    public void stop() {
        // Status 0 is reported while reporting is still enabled, and only then is it turned off.
        // stopPlaybackQuietly calls the base stopPlayback directly.
        reporter.reportStatus(0);
        reporter.disable();
        videoView.stopPlaybackQuietly();
    }

    @Override
    public void pause() {
        // Status 2 is set even when nothing is playing; the view itself is paused only if it is
        // playing.
        reporter.setPlayerStatus(2);
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return videoView.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return videoView.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return videoView.canSeekForward();
    }

    @Override
    public int getAudioSessionId() {
        return videoView.getAudioSessionId();
    }

    @Override
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public void seekTo(int msec) {
        // Status 4 is set only when seeking during playback. The seek-complete wrapper later sets
        // 1 or 2, but only if setOnSeekCompleteListener was called.
        if (isPlaying()) {
            reporter.setPlayerStatus(4);
        }
        videoView.seekTo(msec);
    }

    @Override
    public void setMute(boolean isMute) {
        // Unmuting restores 1.0 on both channels, not the earlier level. For example,
        // setVolume(0.5f), then setMute(true), then setMute(false) ends at 1.0/1.0.
        if (isMute) {
            videoView.setVolumes(0f, 0f);
        } else {
            videoView.setVolumes(1f, 1f);
        }
    }

    @Override
    public void setVolume(float volume) {
        videoView.setVolumes(volume, volume);
    }

    /**
     * @param leftVolume  左声道音量
     * @param rightVolume 右声道音量
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        videoView.setVolumes(leftVolume, rightVolume);
    }

    @Override
    public void setMediaController(MediaController controller) {
        videoView.setMediaController(controller);
    }

    @Override
    public void setBufferingIndicator(View view) {
        // A null view is ignored, so the previous indicator stays in place.
        if (view != null)
            videoView.setMediaBufferingIndicator(view);
    }

    @Override
    public void setValidateFailListener(ValidateFailListener validateFailListener) {
        this.validateFailListener = validateFailListener;
    }

    @Override
    public void setOnLiveNotFoundListener(OnLiveNotFoundListener liveNotFoundListener) {
        this.liveNotFoundListener = liveNotFoundListener;
    }

    /**
     * 以下回调函数直接赋值给内部的{@link TFVideoView},并直接设置内部的{@link StatsReporter}状态.
     */

    @Override
    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        videoView.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnInfoListener(IMediaPlayer.OnInfoListener onInfoListener) {
        videoView.setOnInfoListener(onInfoListener);
    }

    @Override
    public void setOnSeekCompleteListener(final IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
        // The wrapper is installed even for a null listener, so passing null still gets reporter
        // updates on seek completion. The same holds for the error, prepared and completion
        // setters below.
        IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mediaPlayer) {
                if (TFVideoPlayer.this.isPlaying()) {
                    reporter.setPlayerStatus(1);
                } else {
                    reporter.setPlayerStatus(2);
                }
                if (onSeekCompleteListener != null) {
                    onSeekCompleteListener.onSeekComplete(mediaPlayer);
                }
            }
        };
        videoView.setOnSeekCompleteListener(seekCompleteListener);
    }

    @Override
    public void setOnErrorListener(final IMediaPlayer.OnErrorListener onErrorListener) {
        // Returns true to the player whatever the caller's listener returns, so the error counts
        // as handled.
        IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
                reporter.setPlayerStatus(3);
                if (onErrorListener != null) {
                    onErrorListener.onError(mediaPlayer, what, extra);
                }
                return true;
            }
        };
        videoView.setOnErrorListener(errorListener);
    }

    @Override
    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener onPreparedListener) {
        // Sets status 1, the same value start() uses, before the caller's listener runs.
        IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mediaPlayer) {
                reporter.setPlayerStatus(1);
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mediaPlayer);
                }
            }
        };
        videoView.setOnPreparedListener(preparedListener);
    }

    @Override
    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener onCompletionListener) {
        IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mediaPlayer) {
                // Status 0 here matches stop(); doNothing is an empty call.
                reporter.setPlayerStatus(0);
                TFVideoView.doNothing();
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mediaPlayer);
                }
            }
        };
        videoView.setOnCompletionListener(completionListener);
    }

    @Override
    public void onResum() {
        // This calls the view's start directly, not this.start(), so the reporter status does not
        // change here. Reporting restarts whether or not playback resumes.
        if (videoView != null && wasPlayingBeforePause) {
            videoView.start();
        }

        if (reporter != null) {
            reporter.startReporting();
        }
    }

    @Override
    public void onPause() {
        if (videoView != null) {
            // Live streams are stopped instead of paused, while on-demand streams are paused in
            // place.
            wasPlayingBeforePause = videoView.isPlaying();
            if (wasPlayingBeforePause) {
                if (isLive()) {
                    videoView.stopPlaybackQuietly();
                } else {
                    videoView.pause();
                }
            }
        }

        if (reporter != null) {
            reporter.stopReporting();
        }
    }

    @Override
    public void release() {
        if (videoView != null) {
            // The child is removed from the layout first, then its player is stopped and its
            // listeners are cleared.
            removeView(videoView);
            //此方法会清空videoView的所有Listener
            videoView.releaseResources();
            videoView = null;
        }

        if (handler != null) {
            // A null token removes every pending runnable and message on this handler, including
            // resolver results that have not run yet.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
