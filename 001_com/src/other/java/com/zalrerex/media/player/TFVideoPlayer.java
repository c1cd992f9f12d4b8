/*
 * Hosts one full-size PlayerVideoView inside a black frame and exposes the media-control and
 * IPlayer calls, most of which delegate straight to that view. setDataSource first checks for an
 * empty source and a connected network, then resolves the source asynchronously. Back on the
 * handler's thread, it either starts playback with stats tracking or reports a failure code to the
 * validate or live-not-found listener. The listener setters wrap the caller's listener so that
 * prepare, error, seek and completion events also update the StatsReporter status. The host
 * activity is expected to call onPause, onResum and release from its matching lifecycle callbacks.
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
import com.zalrerex.media.player.resolver.UrlResolver;
import com.zalrerex.media.player.interfaces.IPlayer;
import com.zalrerex.media.player.interfaces.OnLiveNotFoundListener;
import com.zalrerex.media.player.interfaces.ValidateFailListener;
import com.zalrerex.media.player.stats.ReporterFactory;
import com.zalrerex.media.player.stats.StatsReporter;
import com.zalrerex.sdk.consts.ValidateFailCosts;
import com.zalrerex.sdk.log.ZalreRexLogger;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 播放器封装控制类
 */
public class TFVideoPlayer extends FrameLayout implements MediaController.MediaPlayerControl, IPlayer {
    /**
     * Set to null by release; onPause, onResum, release and the posted resolve result check for
     * null before using it.
     */
    PlayerVideoView playerView;
    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so posted
     * resolve results run on the thread that created this view.
     */
    Handler handler = new Handler();
    StatsReporter statsReporter;
    ValidateFailListener validateFailListener;
    OnLiveNotFoundListener liveNotFoundListener;
    /**
     * Remembers across onPause and onResum whether playback should restart.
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
        //初始化上报
        PlayerConfig.statsInfo = ReporterFactory.create(getContext());
        //背景颜色
        setBackgroundColor(Color.BLACK);
        //初始化一个playerView
        playerView = new PlayerVideoView(getContext());
        playerView.controlsEnabled = false;
        //设置layoutParams
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        playerView.setLayoutParams(lp);

        //添加playerView
        addView(playerView);
        statsReporter = new StatsReporter();
    }

    @Override
    public IPlayer setAppId(String appId) {
        // Stored in static PlayerConfig, so the value is shared by all players; returning this
        // allows setters to be chained.
        PlayerConfig.appId = appId;
        return this;
    }

    @Override
    public IPlayer setAccessKey(String key) {
        PlayerConfig.accessKey = key;
        return this;
    }

    @Override
    public IPlayer setIsLive(boolean live) {
        playerView.setIsLive(live);
        // isLive reads the static copy, so it reflects the last value set by any player, not only
        // this one.
        PlayerConfig.live = live;
        return this;
    }

    @Override
    public boolean isLive() {
        return PlayerConfig.live;
    }

    @Override
    public IPlayer setAutoPlay(boolean isAutoPlay) {
        playerView.setAutoPlay(isAutoPlay);
        return this;
    }

    @Override
    public IPlayer setVideoScaleMode(int mode) {
        playerView.setVideoScaleMode(mode);
        return this;
    }

    @Override
    public void setDataSource(final String dataSource) {
        //重置状态上报
        statsReporter.disable();
        if (TextUtils.isEmpty(dataSource)) {
            if (validateFailListener != null) {
                validateFailListener.onValidataFail(1004, ValidateFailCosts.DATASOURCE_VALUE_IS_NULL);
            }
            return;
        }

        boolean isActiveNetwork = false;
        Context context = getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //无网络，初始化错误
        if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            isActiveNetwork = true;
        }

        if (!isActiveNetwork) {
            if (validateFailListener != null) {
                validateFailListener.onValidataFail(10002, ValidateFailCosts.NETWORK_NOT_AVAIlABLE);
            }
            return;
        }
        //解析地址
        UrlResolver.resolve(dataSource, new UrlResolver.ResolveCallback() {
            @Override
            public void onResolved(final String response) {
                //返回主线程处理
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A resolve that answers after release() was posted after the queue was
                        // cleared, so it stops here.
                        if (playerView == null) return;
                        if (TextUtils.isEmpty(response)) {
                            //未取得解析结果
                            if (validateFailListener != null) {
                                validateFailListener.onValidataFail(10001, ValidateFailCosts.IO_EXCEPTION);
                            }
                            return;
                        }

                        try {
                            JSONObject obj = new JSONObject(response);
                            //返回码 －1 地址解析失败
                            //0 成功
                            //107 直播未开始
                            int code = obj.optInt("code", -1);
                            // A missing code defaults to -1 and falls to the failure branch;
                            // missing data leaves type 0 and video id "0".
                            if (code == 0) {
                                int movieType = 0;
                                String vdoId = "0";
                                JSONObject data = obj.optJSONObject("data");
                                if (data != null) {
                                    movieType = data.optInt("type", 0);
                                    vdoId = data.optString("vdoid", "0");
                                }
                                //开始播放
                                playerView.setVideoPath(dataSource);
                                //打开状态上报
                                statsReporter.startTracking(dataSource, 1, movieType, vdoId);
                                statsReporter.startReporting();
                                //上报访问
                                StatsReporter.reportVisit(dataSource);
                            } else {
                                //直播未开始
                                if (code == 107) {
                                    if (liveNotFoundListener != null) {
                                        String msg = obj.optString("msg", "直播未开始");
                                        liveNotFoundListener.OnLiveNotFound(msg);
                                    }
                                    return;
                                }

                                //地址解析失败
                                if (validateFailListener != null) {
                                    String msg = obj.optString("msg", ValidateFailCosts.FAIL);
                                    validateFailListener.onValidataFail(10003, msg);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ZalreRexLogger.e(e.getMessage());
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed, so it is passed up to the parent. Controls
        // toggle only while the view is in a playback state.
        if (playerView.isInPlaybackState()) {
            playerView.toggleMediaControlsVisiblity();
        }
        return false;
    }

    @Override
    public void start() {
        playerView.start();
        // If tracking was switched off, e.g. by stop() or a new setDataSource, it restarts from
        // the view's current path instead of just setting status 1.
        if (statsReporter.isEnabled()) {
            statsReporter.setPlayerStatus(1);
        } else {
            statsReporter.startTrackingUrl(playerView.getVideoPath(), 1);
        }
    }

    @Override
    public void stop() {
        // Status 0 is reported while tracking is still on; tracking then stays off until the next
        // start or successful source.
        statsReporter.reportStatus(0);
        statsReporter.disable();
        playerView.stop();
    }

    @Override
    public void pause() {
        // Status 2 is recorded even when nothing is playing; the view is paused only if it is
        // playing.
        statsReporter.setPlayerStatus(2);
        if (playerView.isPlaying()) {
            playerView.pause();
        }
    }

    @Override
    public int getDuration() {
        return playerView.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return playerView.getCurrentPosition();
    }

    @Override
    public void seekTo(int msec) {
        // Status 4 is set only while playing. If setOnSeekCompleteListener has been called, its
        // wrapper moves the status back to 1 or 2 when the seek ends.
        if (isPlaying()) {
            statsReporter.setPlayerStatus(4);
        }

        playerView.seekTo(msec);
    }

    @Override
    public boolean isPlaying() {
        return playerView.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return playerView.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return playerView.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return playerView.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return playerView.canSeekForward();
    }

    @Override
    public int getAudioSessionId() {
        return playerView.getAudioSessionId();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        playerView.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setMute(boolean isMute) {
        if (isMute) {
            // Unmuting sets full volume 1f on both channels, not any earlier setVolume level.
            playerView.setVolume(0f, 0f);
        } else {
            playerView.setVolume(1f, 1f);
        }
    }

    @Override
    public void setVolume(float volume) {
        playerView.setVolume(volume, volume);
    }

    @Override
    public void setMediaController(MediaController controller) {
        playerView.setMediaController(controller);
    }

    @Override
    public void setBufferingIndicator(View indicator) {
        // A null indicator is ignored, so any indicator already set stays in place.
        if (indicator != null) {
            playerView.setMediaBufferingIndicator(indicator);
        }
    }

    @Override
    public void setValidateFailListener(ValidateFailListener validateFailListener) {
        this.validateFailListener = validateFailListener;
    }

    @Override
    public void setOnLiveNotFoundListener(OnLiveNotFoundListener l) {
        this.liveNotFoundListener = l;
    }

    @Override
    public void setOnBufferingUpdateListener(final IMediaPlayer.OnBufferingUpdateListener listener) {
        playerView.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnInfoListener(final IMediaPlayer.OnInfoListener listener) {
        // Passed through unwrapped, unlike the other event setters, so info events update no stats
        // here.
        playerView.setOnInfoListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(final IMediaPlayer.OnSeekCompleteListener listener) {
        // The wrapper is installed even for a null listener, so stats are still updated after each
        // seek: status 1 if playback continues, else 2.
        IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                //上报回放视频状态
                if (isPlaying()) {
                    statsReporter.setPlayerStatus(1);
                } else {
                    statsReporter.setPlayerStatus(2);
                }

                if (listener != null) {
                    listener.onSeekComplete(iMediaPlayer);
                }
            }
        };

        playerView.setOnSeekCompleteListener(seekCompleteListener);
    }

    /**
     * 资源错误监听器
     */
    @Override
    public void setOnErrorListener(final IMediaPlayer.OnErrorListener listener) {
        // Status 3 is reported and true returned whatever the caller's listener returns, and even
        // when no listener is given.
        IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                //调用状态上报
                statsReporter.setPlayerStatus(3);
                if (listener != null) {
                    listener.onError(iMediaPlayer, what, extra);
                }

                return true;
            }
        };

        playerView.setOnErrorListener(errorListener);
    }

    @Override
    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener listener) {
        // Status 1 is set before the caller's listener runs, and is set even when the listener is
        // null.
        IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                //调用状态上报
                statsReporter.setPlayerStatus(1);
                if (listener != null) {
                    listener.onPrepared(iMediaPlayer);
                }
            }
        };

        playerView.setOnPreparedListener(preparedListener);
    }

    @Override
    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener listener) {
        IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                //播放完成，上报状态
                statsReporter.setPlayerStatus(0);
                // The canvas is cleared after status 0 is recorded and before the caller's
                // listener runs.
                playerView.clearCanvas();
                if (listener != null) {
                    listener.onCompletion(iMediaPlayer);
                }
            }
        };

        playerView.setOnCompletionListener(completionListener);
    }

    /**
     * 在宿主Activity的onResum中调用，对状态上报重新启用
     */
    @Override
    public void onResum() {
        // Playback restarts only if it was playing when onPause ran; reporting restarts either
        // way.
        if (playerView != null && wasPlayingBeforePause) {
            playerView.start();
        }
        if (statsReporter != null) {
            statsReporter.startReporting();
        }
    }

    /**
     * 在宿主Activity的onPause中调用，暂停播放和停止发送状态上报数据
     */
    @Override
    public void onPause() {
        if (playerView != null) {
            wasPlayingBeforePause = playerView.isPlaying();
            if (wasPlayingBeforePause) {
                // Live streams are stopped rather than paused; other sources are paused.
                if (isLive()) {
                    playerView.stop();
                } else {
                    playerView.pause();
                }
            }
        }
        //暂停状态上报
        if (statsReporter != null) {
            statsReporter.stopReporting();
        }
    }

    /**
     * 在宿主Activity的onDestory中调用
     */
    @Override
    public void release() {
        if (playerView != null) {
            // The view is detached and released before the field is cleared, so later lifecycle
            // calls see null and skip it.
            removeView(playerView);
            playerView.release();
            playerView = null;
        }
        if (handler != null) {
            // Passing null removes every pending callback and message, including resolve results
            // that were posted but have not yet run.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
