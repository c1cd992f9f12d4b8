/*
 * Video view that wraps a P2PTFVideoView player with a centered ProgressBar buffering indicator,
 * tracks its own playback state from VideoState and reports every change through one
 * OnVideoStateChangeListener. Player callbacks drive that state: buffering start and end move
 * between BUFFERING and PLAYING, errors stop the player and report ERROR with the path, and
 * completion sets COMPLETE. play, pause, stop and seekTo set the state directly. setVideoPath
 * parses the path and starts playback at once. startOffset shifts positions between the caller's
 * timeline and the player's. destroy clears listeners, stops and releases the player and leaves
 * this view's container; afterwards, methods that null-check player do nothing.
 */
package com.zalrerex.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalrerex.media.player.P2PTFVideoView;
import com.zalrerex.media.player.PlayerVideoView;
import com.zalrerex.media.player.stats.MediaUtils;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.VideoConnectListener;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.utils.VideoLog;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频播放控件
 */

public class MtVideoView extends FrameLayout implements IMediaPlayer.OnCompletionListener {
    private PlayerVideoView player;
    private View bufferingIndicator;
    /**
     * Stored even when empty, so getVideoPath and the error message can carry an empty path.
     */
    private String videoPath = "";
    /**
     * Last uri handed to the player; setVideoUri compares against it to skip repeats, and resume
     * reloads it.
     */
    private Uri videoUri;
    private ViewGroup container;
    /**
     * Milliseconds added to the player's position in getCurrentPosition and subtracted in
     * seekToByOffset.
     */
    private int startOffset = 0;
    private int currentState = VideoState.IDLE;
    private OnPreparedListener preparedListener;//播放器初始化成功时的事件监听
    private OnSeekListener seekListener;//seek完成时的事件监听
    /**
     * Read only once, when initVideoView configures the player; later changes have no effect.
     */
    private int reconnectMaxNum = 1;
    private OnVideoStateChangeListener stateChangeListener;

    public MtVideoView(Context context) {
        this(context, null);
    }

    public MtVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MtVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView();

        // Completion arrives in this view's onCompletion, which sets COMPLETE.
        player.setOnCompletionListener(this);
    }

    /**
     * A null view is ignored; this view must not already have a parent, or addView throws.
     */
    public void setContainer(ViewGroup v) {
        if (v == null) {
            return;
        }
        container = v;
        container.addView(this);
    }

    /**
     * 初始化动态容器，用于加载视频
     */
    public void initVideoView() {
        player = new P2PTFVideoView(getContext());

        //重新连接最大次数
        player.setReconnectMaxNum(reconnectMaxNum);
        player.setAutoPlay(true);
        // The live flag is fixed from MtConfig.playType at construction; changing the config later
        // does not reconfigure this player.
        player.setIsLive(MtConfig.playType==HtConfig.TYPE_LIVE);//视频类型 0:点播，1:直播

        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        layoutParams.gravity = Gravity.CENTER;
        player.setLayoutParams(layoutParams);
        // Copies the player's buffer time into shared config once, at construction.
        MtConfig.currentBuffertime = player.getBufferTimer();
        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Buffering start is counted in MtConfig.bufferNum and sets BUFFERING. Buffering
                // end turns BUFFERING back into PLAYING; a pause in between keeps PAUSE.
                if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    ZalreRexLogger.i("缓冲开始");
                    // MtConfig.bufferNum is shared and counts every buffering start across all
                    // players.
                    MtConfig.bufferNum++;
                    setCurrentState(VideoState.BUFFERING);
                } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    ZalreRexLogger.i("缓冲结束");
                    if (currentState == VideoState.BUFFERING) setCurrentState(VideoState.PLAYING);
                }
                return false;
            }
        });

        player.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                if (seekListener != null) {
                    seekListener.onSeekCompleted();
                }
            }
        });

        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Every player error goes through performPlayError, which stops the player and
                // reports ERROR.
                performPlayError();
                return true;
            }
        });

        addView(player);

        bufferingIndicator = new ProgressBar(getContext());
        // Indicator size comes from MtConfig values converted with MediaUtils.toPixels for this
        // context.
        LayoutParams layoutParams2 = new LayoutParams(MediaUtils.toPixels(getContext(), MtConfig.bufferingIndicatorWidth), MediaUtils.toPixels(getContext(), MtConfig.bufferingIndicatorHeight));
        layoutParams2.gravity = Gravity.CENTER;
        bufferingIndicator.setLayoutParams(layoutParams2);
        player.setMediaBufferingIndicator(bufferingIndicator);

        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                ZalreRexLogger.i("开始播放视频");
                if (preparedListener != null) {
                    // Duration is read only when a listener is set, and only then passed on.
                    int duration = player.getDuration();
                    preparedListener.onPrepared(duration);
                }
            }
        });
        // Added after the player, so FrameLayout draws the indicator on top of the video.
        addView(bufferingIndicator);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == GONE) {
            // GONE is turned into INVISIBLE, so the view stays measured and keeps its layout space
            // while hidden.
            visibility = INVISIBLE;
        }
        super.setVisibility(visibility);

    }

    /**
     * 设置视频地址
     *
     * @param path
     */
    public void setVideoPath(String path) {
        videoPath = path;
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }
        // An empty path returns before this line, leaving videoUri and playback unchanged.
        setVideoUri(Uri.parse(videoPath));

    }

    /**
     * 重新设置视频地址
     *
     * @param path
     */
    public void reloadVideoPath(String path) {
        // Clearing the remembered uri forces setVideoUri to reload even the same uri, whatever the
        // current state.
        videoUri = null;
        setVideoPath(path);
    }

    /**
     * 获取视频地址
     *
     * @return path
     */
    public String getVideoPath() {
        return videoPath;
    }


    /**
     * 为播放器设置视频地址
     *
     * @param uri
     */
    private void setVideoUri(Uri uri) {
        // 判断url是否发生变化
        if (videoUri != null && videoUri.compareTo(uri) == 0) {
            // The same uri is reloaded only from IDLE, STOP, ERROR or COMPLETE. While playing,
            // paused or buffering, the call does nothing.
            if (currentState != VideoState.IDLE && currentState != VideoState.STOP && currentState != VideoState.ERROR
                    && currentState != VideoState.COMPLETE) {
                return;
            }
        }
        // Example: setVideoPath("a") while PAUSE returns above; after stop() the state is STOP, so
        // the same call reloads and plays.
        videoUri = uri;
        VideoLog.log(VideoLog.TAG, "开始加载视频:" + uri.getPath());
        player.setVideoURI(uri);
        play();
    }

    /**
     * 播放视频
     */
    public void play() {
        if (player != null) {
            player.start();
            // PLAYING is set as soon as start is called, before the player has prepared; a later
            // buffering start changes it to BUFFERING.
            setCurrentState(VideoState.PLAYING);
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (player != null) {
            player.pause();
            setCurrentState(VideoState.PAUSE);
        }
    }


    /**
     * 停止播放
     */
    public void stop() {
        // IDLE and STOP return early without notifying; ERROR, COMPLETE and other states stop the
        // player and report STOP.
        if (currentState == VideoState.IDLE || currentState == VideoState.STOP) {
            return;
        }
        if (player != null) {
            player.stop();
        }
        setCurrentState(VideoState.STOP);
    }

    /**
     * seek到指定时间播放
     *
     * @param msec
     */
    public void seekTo(int msec) {
        if (player != null) {
            player.seekTo(msec);
            // Only a seek during playback becomes BUFFERING, which a later buffering end turns
            // back into PLAYING; a paused seek keeps PAUSE.
            if (player.isPlaying())
                setCurrentState(VideoState.BUFFERING);
        }
    }

    /**
     * seek到指定时间播放
     *
     * @param msec
     */
    public void seekToByOffset(int msec) {
        if (player != null) {
            // Example: with startOffset 10000, msec 25000 seeks the player to 15000, and msec 5000
            // clamps to 0.
            seekTo(Math.max(msec - startOffset, 0));
        }
    }

    /**
     * 是否正在播放
     *
     * @return 头次播放播放器为空，返回false
     */
    public boolean isVideoPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    /**
     * 播放错误处理
     */
    public void performPlayError() {
        if (player != null) {
            player.stop();
        }

        // ERROR is reported even when player is null, with the stored path in the message.
        notifyState(VideoState.ERROR, "can not play video url : " + videoPath);
    }

    /**
     * 设置视频是否静音
     *
     * @param flag
     */
    public void setMute(boolean flag) {
        if (flag) {
            setVolume(0.0f, 0.0f);
        } else {
            setVolume(1.0f, 1.0f);
        }
    }

    /**
     * 设置音量
     *
     * @param leftVolume
     * @param rightVolume
     */
    public void setVolume(float leftVolume, float rightVolume) {
        if (player != null) {
            player.setVolume(leftVolume, rightVolume);
        }
    }

    public interface OnVideoStateChangeListener {
        void onStateChange(int state, String errorMsg);
    }

    public void setUseP2pPlay(boolean isUseP2pPlay) {
        // The player is always created as P2PTFVideoView, so this check fails only after destroy
        // has nulled it.
        if (player != null && (player instanceof P2PTFVideoView)) {
            ((P2PTFVideoView) player).setUseP2pPlay(isUseP2pPlay);
        }
    }

    public boolean isUseP2pPlay() {
        if (player != null && (player instanceof P2PTFVideoView)) {
            return ((P2PTFVideoView) player).isUseP2pPlay();
        }

        return false;
    }

    public static class VideoState {

        /**
         * 播放完成
         */
        public static final int COMPLETE = 6;
        /**
         * 播放中
         */
        public static final int PLAYING = 1;
        /**
         * 暂停播放
         */
        public static final int PAUSE = 2;
        /**
         * 播放错误
         */
        public static final int ERROR = 3;
        /**
         * 停止播放
         */
        public static final int STOP = 4;
        /**
         * 缓冲中
         */
        public static final int BUFFERING = 5;

        /**
         * 初始化状态
         */
        public static final int IDLE = 0;


    }

    public interface OnPreparedListener {
        /**
         * 初始化成功
         *
         * @param duration 视频持续时间
         */
        void onPrepared(int duration);
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        // Overrides whatever state was current, including PAUSE or BUFFERING.
        setCurrentState(VideoState.COMPLETE);
    }

    private void setCurrentState(int state) {
        notifyState(state, "");
    }

    /**
     * State is stored before the listener runs, so a listener reading getCurrentState sees the new
     * value; repeats of the same state are still reported.
     */
    private void notifyState(int state, String errorMsg) {
        this.currentState = state;
        if (stateChangeListener != null) {
            stateChangeListener.onStateChange(state, errorMsg);
        }
    }

    public int getCurrentPosition() {
        try {
            if (player != null) {
                // Example: startOffset 10000 and a player position of 3000 return 13000; a null
                // player or an exception returns just startOffset.
                return startOffset + player.getCurrentPosition();
            }
        } catch (Exception e) {
            ZalreRexLogger.e(null, e);
        }
        return startOffset;
    }

    public int getCurrentState() {
        return currentState;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    /**
     * 设置视频播放速度
     *
     * @param speed
     */
    public void setSpeed(float speed) {
        if (player != null) {
            player.setSpeed(speed);
        }
    }

    /**
     * 获取视频播放速度
     *
     * @return
     */
    public float getSpeed() {
        if (player != null) {
            return player.getSpeed();
        }
        // 1 stands for normal speed when there is no player.
        return 1;
    }

    public void resume() {
        // Reloads the remembered uri and plays it without checking the current state; nothing
        // happens when no uri is remembered, such as after destroy.
        if (videoUri != null) {
            player.setVideoURI(videoUri);
            play();
        }
    }

    /**
     * 释放资源
     */
    public void destroy() {
        // Listeners are cleared before stop, so the STOP it sets is not reported to the old
        // listener.
        stateChangeListener = null;
        preparedListener = null;
        seekListener = null;
        stop();
        videoUri = null;
        if (player != null) {
            player.release();
            removeView(player);
            player = null;
        }
        if (container != null) {
            // Undoes setContainer, so the view can be attached to a new container afterwards.
            container.removeView(this);
            container = null;
        }
    }

    /**
     * 视频完成状态改变时的事件监听
     *
     * @param listener
     */
    public void setOnVideoStateChangeListener(OnVideoStateChangeListener listener) {
        stateChangeListener = listener;
    }

    /**
     * 播放器初始化成功时的事件监听
     *
     * @param listener
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    /**
     * seek完成时的事件监听
     *
     * @param listener
     */
    public void setOnSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    /**
     * 设置直播连接监听（当前不做处理）
     */
    public void setVideoConnectListener(VideoConnectListener videoConnectListener) {
    }

    public interface OnSeekListener {
        void onSeekCompleted();
    }


}
