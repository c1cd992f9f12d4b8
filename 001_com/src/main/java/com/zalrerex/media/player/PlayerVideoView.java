/*
 * Extends the ijk video view so that a buffering indicator, an Android MediaController and a
 * process-wide load-state listener stay in step with the player. The constructor puts two internal
 * wrapper listeners into the superclass slots. Callers' prepared and info listeners are only
 * stored, and the wrappers call them first. The wrappers then hide or show the indicator and
 * report buffering start or end to the listener registered under key 4096. Volume and speed are
 * kept in fields and reapplied in createPlayer, so they carry over to a new player. The superclass
 * fields mMediaPlayer, mCurrentState and mTargetState are shared and written directly here.
 */
package com.zalrerex.media.player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;

import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.event.OnPlayerLoadStateChangeListener;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.media.IjkVideoView;

/**
 * 播放器视图
 * 1.视频播放操作
 * 2.视频view
 * 3.播放器控制布局
 */
public class PlayerVideoView extends IjkVideoView implements MediaController.MediaPlayerControl {
    /**
     * Holds the last path given to setVideoPath and is read only by getVideoPath; setting a URI
     * directly does not change it.
     */
    private String videoPath;

    /**
     * Caller listeners are stored rather than installed, because the superclass slots keep the
     * internal wrappers that forward to them.
     */
    private IMediaPlayer.OnPreparedListener externalPreparedListener; // 外部传入的OnPreparedListener
    private IMediaPlayer.OnInfoListener externalInfoListener; // 外部传入的OnInfoListener

    //画面比例模式，默认为1
    private int scaleMode;
    /**
     * Volume and speed live here so that createPlayer can apply them to every new player; release
     * resets only the speed.
     */
    private float volumeLeft = 1.0f;
    private float volumeRight = 1.0f;
    //当前播放速度
    private float playbackSpeed = 1.0f;
    //触摸时是否切换媒体控制器的显示
    public boolean controlsEnabled = true;

    public PlayerVideoView(Context context) {
        this(context, null);
    }

    public PlayerVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVideoScaleMode(1);
        // Field initializers have already run by this point, so the wrapper listeners are non-null
        // when they are put into the superclass slots.
        mOnPreparedListener = preparedListener;
        mOnInfoListener = infoListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The controller is toggled only while a player is in a playback state and a controller is
        // set. Returning false leaves the event unconsumed.
        if (controlsEnabled && isInPlaybackState()) {
            if (mediaController != null) {
                toggleMediaControlsVisiblity();
            }
        }
        return false;
    }

    /**
     * 创建播放器时设置参数
     */
    @Override
    public IMediaPlayer createPlayer() {
        // Stored volume and speed are pushed into each freshly created player, so values set while
        // no player existed still take effect.
        IMediaPlayer mediaPlayer = super.createPlayer();
        if (mediaPlayer != null) {
            //设置播放器音量
            mediaPlayer.setVolume(volumeLeft, volumeRight);
            //设置播放器播放速度
            ((IjkMediaPlayer) mediaPlayer).setSpeed(playbackSpeed);
        }
        return mediaPlayer;
    }

    @Override
    protected void setVideoURI(Uri uri, Map<String, String> headers) {
        // The seek position is reset to 0, so a new source starts from the beginning. The
        // indicator is shown and the key-4096 listener is told that buffering started before
        // openVideo begins loading.
        mUri = uri;
        mHeaders = headers;
        mSeekWhenPrepared = 0;
        if (mMediaBufferingIndicator != null) {
            mMediaBufferingIndicator.setVisibility(View.VISIBLE);
        }
        if (ListenerManager.getInstance().isContainsListener(4096)) {
            OnPlayerLoadStateChangeListener loadStateChangeListener = (OnPlayerLoadStateChangeListener) ListenerManager
                    .getInstance().getListener(4096);
            loadStateChangeListener.onPlayerLoadStateChange(IMediaPlayer.MEDIA_INFO_BUFFERING_START);
        }
        openVideo();
        requestLayout();
        invalidate();
    }

    @Override
    public void setVideoPath(String path) {
        videoPath = path;
        super.setVideoPath(path);
    }

    public String getVideoPath() {
        return videoPath;
    }

    @Override
    public void start() {
        // When the player is not yet playable, only the indicator is shown. mTargetState is set to
        // playing in both cases, so the request is recorded.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        } else {
            if (mMediaBufferingIndicator != null) {
                mMediaBufferingIndicator.setVisibility(View.VISIBLE);
            }
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // The indicator is hidden first, even when the player is not in a playback state.
        if (mMediaBufferingIndicator != null && mMediaBufferingIndicator.getVisibility() == View.VISIBLE) {
            mMediaBufferingIndicator.setVisibility(View.GONE);
        }

        if (isInPlaybackState()) {
            // mCurrentState becomes paused only if the player was actually playing; mTargetState
            // is set to paused either way.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        mTargetState = STATE_PAUSED;
    }

    /*----------------媒体控制器处理------------------*/
    private MediaController mediaController;

    /**
     * 设置缓存布局，布局文件中的View显示或隐藏根据播放器是否在缓存中
     */
    public void setMediaBufferingIndicator(View mediaBufferingIndicator) {
        // The old indicator is hidden before it is replaced, so it does not stay visible once it
        // is no longer tracked.
        if (this.mMediaBufferingIndicator != null) {
            this.mMediaBufferingIndicator.setVisibility(View.GONE);
        }
        this.mMediaBufferingIndicator = mediaBufferingIndicator;
    }

    /**
     * 设置内置媒体控制器MediaController
     */
    public void setMediaController(MediaController mediaController) {
        // The previous controller is hidden before the new one is attached; attaching does nothing
        // until a player exists.
        if (this.mediaController != null) {
            this.mediaController.hide();
        }
        this.mediaController = mediaController;
        attachMediaController();
    }

    @Override
    protected void attachMediaController() {
        // Both a player and a controller are needed. The parent is used as the anchor when it is a
        // View, otherwise this view is. The controller is enabled only in a playback state.
        if (mMediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);

            View anchorView = this.getParent() instanceof View ? (View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    /**
     * 切换内置媒体控制器的显示或隐藏
     */
    @Override
    public void toggleMediaControlsVisiblity() {
        if (mediaController == null) {
            return;
        }
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    /**
     * 设置内置媒体控制器是否可用
     */
    @Override
    protected void setMediaControllerEnable(boolean enable) {
        if (mediaController != null) {
            mediaController.setEnabled(enable);
        }
    }

    /**
     * 显示媒体控制器
     */
    @Override
    protected void mediaControllerShow() {
        if (mediaController != null) {
            // A controller that is already showing is hidden first, so show() is always called on
            // a hidden controller.
            if (mediaController.isShowing()) {
                mediaController.hide();
            }
            mediaController.show();
        }
    }

    /**
     * 显示媒体控制器，超时后自动消失
     */
    @Override
    protected void mediaControllerShow(int timeout) {
        if (mediaController != null) {
            mediaController.show(timeout);
        }
    }

    /**
     * 隐藏媒体控制器
     */
    @Override
    protected void mediaControllerHide() {
        if (mediaController != null) {
            mediaController.hide();
        }
    }

    /*----------------特有播放器控制处理--------------*/

    /**
     * 停止播放
     */
    public void stop() {
        // Stops through the superclass, then calls clearCanvas, whose body is empty.
        super.stopPlayback();
        clearCanvas();
    }

    /**
     * 清除画布，当前为空实现
     */
    public void clearCanvas() {

    }

    /**
     * 获取会话id
     */
    @Override
    public int getAudioSessionId() {
        return super.getAudioSessionId();
    }

    /**
     * 设置画面显示模式
     *
     * @param mode 画面比例模式
     */
    public void setVideoScaleMode(int mode) {
        // Stores the mode and maps mode 1 to aspect ratio 0 and mode 2 to aspect ratio 1; any
        // other mode leaves mCurrentAspectRatio unchanged. The render view, if one exists, is
        // updated at once.
        switch (this.scaleMode = mode) {
            case 1:
                mCurrentAspectRatio = 0;
                break;
            case 2:
                mCurrentAspectRatio = 1;
                break;
        }

        if (mRenderView != null) {
            mRenderView.setAspectRatio(mCurrentAspectRatio);
        }
    }

    /**
     * 获取缓存时间
     * 直播返回0，否则返回3
     */
    public int getBufferTimer() {
        return mIsLive ? 0 : 3;
    }

    /**
     * 设置播放器音量值
     */
    public void setVolume(float left, float right) {
        // The stored values feed createPlayer, and the current player, when present, gets the new
        // volume immediately.
        if (volumeLeft != left || volumeRight != right) {
            volumeLeft = left;
            volumeRight = right;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(left, right);
        }
    }

    /**
     * 设置播放倍速
     */
    public void setSpeed(float speed) {
        // The speed is saved even when there is no player, so the next createPlayer applies it.
        playbackSpeed = speed;//当前播放速度
        if (mMediaPlayer != null && mMediaPlayer instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) mMediaPlayer).setSpeed(speed);
        }
    }

    public float getSpeed() {
        // Reads the live player's speed; with no ijk player it returns 1.0f, not the stored
        // playbackSpeed.
        return (mMediaPlayer != null && mMediaPlayer instanceof IjkMediaPlayer)
                ? ((IjkMediaPlayer) mMediaPlayer).getSpeed(0.0f) : 1.0f;
    }

    /**
     * 内部准备完成监听，同时转发给外部监听
     */
    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // The caller's listener runs before the indicator is hidden and buffering end is
            // reported.
            if (externalPreparedListener != null) {
                externalPreparedListener.onPrepared(mp);
            }

            if (mMediaBufferingIndicator != null) {
                mMediaBufferingIndicator.setVisibility(View.GONE);
            }

            if (ListenerManager.getInstance().isContainsListener(4096)) {
                OnPlayerLoadStateChangeListener loadStateChangeListener =
                        (OnPlayerLoadStateChangeListener) ListenerManager.getInstance().getListener(4096);
                loadStateChangeListener.onPlayerLoadStateChange(IMediaPlayer.MEDIA_INFO_BUFFERING_END);
            }
        }
    };

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        // 只保存外部监听，由内部监听转发
        externalPreparedListener = l;
    }

    /**
     * 内部info监听，同时转发给外部监听
     */
    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // The caller sees every info event first. Its return value is ignored, and this
            // wrapper always returns true.
            if (externalInfoListener != null) {
                externalInfoListener.onInfo(mp, what, extra);
            }
            // Only buffering start and end are acted on. Start shows the indicator and reports
            // start under key 4096; end hides it and reports end. Other codes are only forwarded.
            if (mMediaPlayer != null) {
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START://701
                        if (mMediaBufferingIndicator != null) {
                            mMediaBufferingIndicator.setVisibility(View.VISIBLE);
                        }
                        if (ListenerManager.getInstance().isContainsListener(4096)) {
                            OnPlayerLoadStateChangeListener loadStateChangeListener =
                                    (OnPlayerLoadStateChangeListener) ListenerManager.getInstance().getListener(4096);
                            loadStateChangeListener.onPlayerLoadStateChange(IMediaPlayer.MEDIA_INFO_BUFFERING_START);
                        }
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END://702
                        if (mMediaBufferingIndicator != null) {
                            mMediaBufferingIndicator.setVisibility(View.GONE);
                        }
                        if (ListenerManager.getInstance().isContainsListener(4096)) {
                            OnPlayerLoadStateChangeListener loadStateChangeListener =
                                    (OnPlayerLoadStateChangeListener) ListenerManager.getInstance().getListener(4096);
                            loadStateChangeListener.onPlayerLoadStateChange(IMediaPlayer.MEDIA_INFO_BUFFERING_END);
                        }
                        break;
                }
            }
            return true;
        }
    };

    @Override
    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        // Same pattern as setOnPreparedListener: the listener is only stored and is reached
        // through infoListener.
        externalInfoListener = listener;
    }

    /**
     * 释放播放器
     */
    public void release() {
        // Stops playback first, then clears every caller listener. The internal wrappers set in the
        // constructor stay, so a later path still ends buffering. Speed resets to 1.0f; volume and
        // scale mode are kept.
        this.stop();
        mOnCompletionListener = null;
        mOnBufferingUpdateListener = null;
        mOnSeekCompleteListener = null;
        mOnPreparedListener = preparedListener;
        mOnErrorListener = null;
        mOnInfoListener = infoListener;
        externalPreparedListener = null;
        externalInfoListener = null;
        playbackSpeed = 1.0f;

    }
}
