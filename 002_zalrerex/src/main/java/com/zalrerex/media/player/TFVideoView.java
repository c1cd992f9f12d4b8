/*
 * Extends IjkVideoView to drive a buffering indicator, a paused-frame snapshot and an outside
 * MediaController around the ijk player. At construction, its own prepared and info listeners are
 * put into the base class fields. The public setters only store caller callbacks, which those
 * listeners call first, so indicator and load-state updates run whatever the caller registers.
 * Volume and speed are kept in fields and reapplied in createPlayer, so values set before a player
 * exists take effect when one is made. Buffering start and end also go to any load-state listener
 * that ListenerManager holds under key 4096.
 */
package com.zalrerex.media.player;

import android.content.Context;
import android.graphics.Bitmap;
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
import tv.danmaku.ijk.media.widget.media.TextureRenderView;

public class TFVideoView extends IjkVideoView implements MediaController.MediaPlayerControl {
    private static final String TAG = TFVideoView.class.getName();

    /**
     * Held here rather than in the base class. Every controller hook below works on this field and
     * does nothing while it is null.
     */
    private MediaController mediaController;

    /**
     * Kept across players: createPlayer applies them to each new player, and releaseResources
     * leaves them unchanged.
     */
    private float leftVolume = 1f;
    private float rightVolume = 1f;

    private IMediaPlayer.OnPreparedListener preparedCallback;
    private IMediaPlayer.OnInfoListener infoCallback;

    private String videoPath;

    private int videoScaleMode;//缩放模式

    private float speed = 1.0f;//倍速信息保存

    /**
     * When this is false, as TFVideoPlayer sets it, onTouchEvent never toggles the controller.
     */
    public boolean touchControlsEnabled = true;

    public TFVideoView(Context context) {
        this(context, null);
    }

    private TFVideoView(Context context, AttributeSet attrs) {
        this(context, null, 0);
    }

    /**
     * attrs arrives as null from the other constructors. Field initializers run after super()
     * returns, so preparedListener and infoListener are already set when they are assigned below.
     */
    private TFVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, 0);

        // 默认缩放模式.
        setVideoScaleMode(1);

        //注册OnPreparedListener,OnInfoListener
        mOnPreparedListener = preparedListener;
        // The setOnPreparedListener and setOnInfoListener overrides below store callbacks instead
        // of replacing these two.
        mOnInfoListener = infoListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns false in every case, leaving the touch unconsumed. Toggling needs touch controls
        // on, a playback state and a controller.
        if (touchControlsEnabled) {
            if (isInPlaybackState() && mediaController != null) {
                toggleMediaControlsVisiblity();
            }
            return false;
        }
        return false;
    }

    @Override
    public IMediaPlayer createPlayer() {
        // The stored volume and speed go to every new player, so setVolumes or setSpeed called
        // while no player exists still takes effect.
        IMediaPlayer mediaPlayer = super.createPlayer();
        if (mediaPlayer != null) {
            //设置音量
            mediaPlayer.setVolume(leftVolume, rightVolume);
            //设置倍速
            ((IjkMediaPlayer) mediaPlayer).setSpeed(speed);
        }
        return mediaPlayer;
    }

    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            if (preparedCallback != null) {
                preparedCallback.onPrepared(mp);
            }
            if (mMediaBufferingIndicator != null) {
                mMediaBufferingIndicator.setVisibility(View.GONE);
            }
            if (ListenerManager.getInstance().isContainsListener(4096)) {
                OnPlayerLoadStateChangeListener listener = (OnPlayerLoadStateChangeListener) ListenerManager.getInstance().getListener(4096);
                listener.onPlayerLoadStateChange(IMediaPlayer.MEDIA_INFO_BUFFERING_END);
            }
        }
    };
    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (infoCallback != null) {
                infoCallback.onInfo(mp, what, extra);
            }
            // Buffering events are handled only while a player is attached, and other what codes
            // reach only the caller's callback. Returns true whatever the callback returns.
            if (mMediaPlayer != null) {
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        if (mMediaBufferingIndicator != null) {
                            mMediaBufferingIndicator.setVisibility(View.VISIBLE);
                        }
                        if (ListenerManager.getInstance().isContainsListener(4096)) {
                            OnPlayerLoadStateChangeListener listener = (OnPlayerLoadStateChangeListener) ListenerManager.getInstance().getListener(4096);
                            listener.onPlayerLoadStateChange(IMediaPlayer.MEDIA_INFO_BUFFERING_START);
                        }
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        if (mMediaBufferingIndicator != null) {
                            mMediaBufferingIndicator.setVisibility(View.GONE);
                        }
                        if (ListenerManager.getInstance().isContainsListener(4096)) {
                            OnPlayerLoadStateChangeListener listener = (OnPlayerLoadStateChangeListener) ListenerManager.getInstance().getListener(4096);
                            listener.onPlayerLoadStateChange(IMediaPlayer.MEDIA_INFO_BUFFERING_END);
                        }
                        break;
                }
            }
            return true;
        }
    };

    @Override
    protected void setVideoURI(Uri path, Map<String, String> headers) {
        // Stores the new target and sets mSeekWhenPrepared back to 0 before opening.
        mUri = path;
        mHeaders = headers;
        mSeekWhenPrepared = 0;

        // Loading is shown before the open starts; preparedListener sends the matching END.
        if (mMediaBufferingIndicator != null) {
            mMediaBufferingIndicator.setVisibility(View.VISIBLE);
        }
        if (ListenerManager.getInstance().isContainsListener(4096)) {
            OnPlayerLoadStateChangeListener listener = (OnPlayerLoadStateChangeListener) ListenerManager.getInstance().getListener(4096);
            listener.onPlayerLoadStateChange(IMediaPlayer.MEDIA_INFO_BUFFERING_START);
        }
        // 使用TextureView渲染
        setRender(2);
        // pause() casts mRenderView to TextureRenderView, which relies on the render type set just
        // above.
        openVideo();
        requestLayout();
        invalidate();
    }

    @Override
    public void setVideoPath(String path) {
        // The path is recorded before super so getVideoPath returns it; TFVideoPlayer.start passes
        // it to startTrackingUrl.
        videoPath = path;
        super.setVideoPath(path);
    }

    public String getVideoPath() {
        return videoPath;
    }

    @Override
    public void start() {
        // Hides the paused-frame snapshot that pause() showed.
        setShowCutView(View.GONE);
        // When the player is not ready yet, this shows the indicator and only records
        // STATE_PLAYING as the target state.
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
        // The indicator is hidden first, so pausing while still loading does not leave it over a
        // paused view.
        if (mMediaBufferingIndicator != null && mMediaBufferingIndicator.getVisibility() == View.VISIBLE) {
            mMediaBufferingIndicator.setVisibility(View.GONE);
        }
        if (isInPlaybackState()) {
            // The snapshot is taken before mMediaPlayer.pause(), so the still shows the last
            // rendered frame. When nothing is playing, only the target state changes.
            if (mMediaPlayer.isPlaying()) {
                setShowCutView(View.VISIBLE);
                Bitmap bitmap = ((TextureRenderView) mRenderView).getBitmap();
                imageView.setImageBitmap(bitmap);
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        mTargetState = STATE_PAUSED;
    }

    public void setMediaBufferingIndicator(View bufferingIndicator) {
        // The outgoing indicator is hidden before it is replaced. Null is accepted and just
        // detaches it.
        if (mMediaBufferingIndicator != null)
            mMediaBufferingIndicator.setVisibility(GONE);
        mMediaBufferingIndicator = bufferingIndicator;
    }

    public void setMediaController(MediaController controller) {
        if (mediaController != null)
            mediaController.hide();

        mediaController = controller;
        attachMediaController();
    }

    @Override
    protected void attachMediaController() {
        // Does nothing until a player exists. It anchors to the parent view (TFVideoPlayer when
        // hosted there) and enables the controller only in a playback state.
        if (mMediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            View anchorView = this.getParent() instanceof View ?
                    (View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    @Override
    public void toggleMediaControlsVisiblity() {
        if (mediaController == null)
            return;
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    @Override
    protected void setMediaControllerEnable(boolean enable) {
        if (mediaController != null)
            mediaController.setEnabled(enable);
    }

    @Override
    protected void mediaControllerShow() {
        // Hides first if already shown, then shows with MediaController's default timeout.
        if (mediaController != null) {
            if (mediaController.isShowing())
                mediaController.hide();
            mediaController.show();
        }
    }

    @Override
    protected void mediaControllerShow(int time) {
        if (mediaController != null)
            mediaController.show(time);
    }

    @Override
    protected void mediaControllerHide() {
        if (mediaController != null)
            mediaController.hide();
    }

    /**
     * Final, and calls the base stopPlayback directly; TFVideoPlayer uses it in stop() and when
     * pausing a live stream.
     */
    public final void stopPlaybackQuietly() {
        super.stopPlayback();
    }


    /**
     * Empty static method; TFVideoPlayer's completion wrapper calls it.
     */
    public static void doNothing() {
        // 空实现
    }

    @Override
    public int getAudioSessionId() {
        return super.getAudioSessionId();
    }

    public void setVideoScaleMode(int videoScaleMode) {
        this.videoScaleMode = videoScaleMode;
        // Mode 1 maps to aspect ratio 0 and mode 2 to 1. Any other value keeps the current ratio
        // and reapplies it.
        switch (videoScaleMode) {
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

    public int getBufferTimer() {
        // Returns 0 for live streams and 3 otherwise, read from the base class's mIsLive.
        if (mIsLive) {
            return 0;
        }
        return 3;
    }


    public final void setVolumes(float left, float right) {
        // Stored even without a player, so createPlayer can apply them later.
        if (this.leftVolume != left || this.rightVolume != right) {
            this.leftVolume = left;
            this.rightVolume = right;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (mMediaPlayer != null && mMediaPlayer instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) mMediaPlayer).setSpeed(speed);
        }
    }

    public float getSpeed() {
        // Reads the speed from the player, not the field, and returns 1 when no IjkMediaPlayer is
        // attached. For example, after setSpeed(2f) with no player it reports 1 until createPlayer
        // applies 2.
        float speed = 1;
        if (mMediaPlayer != null && mMediaPlayer instanceof IjkMediaPlayer) {
            speed = ((IjkMediaPlayer) mMediaPlayer).getSpeed(0f);
        }
        return speed;
    }

    private void setShowCutView(int visibility) {
        if (imageView != null) {
            imageView.setVisibility(visibility);
        }
    }

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        // Only stored; the internal preparedListener installed by the constructor calls it, and
        // infoListener does the same for the info callback below.
        preparedCallback = l;
    }

    @Override
    public void setOnInfoListener(IMediaPlayer.OnInfoListener onInfoListener) {
        infoCallback = onInfoListener;
    }

    /**
     * Clears the internal prepared and info listeners as well as the caller ones, so indicator and
     * load-state updates stop too. Speed goes back to 1, but the volumes stay.
     */
    public final void releaseResources() {
        super.stopPlayback();

        mOnCompletionListener = null;
        mOnBufferingUpdateListener = null;
        mOnSeekCompleteListener = null;
        mOnPreparedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;

        preparedCallback = null;
        infoCallback = null;
        speed = 1;
    }
}
