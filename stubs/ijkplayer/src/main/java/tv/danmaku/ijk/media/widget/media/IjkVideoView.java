/*
 * Unlike ijkplayer's sample IjkVideoView, opening a source here requests no audio focus, and
 * stopping playback gives none back.
 */
package tv.danmaku.ijk.media.widget.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Stand-in for the IjkVideoView of the ijkplayer build the SDK used
 * (tv.danmaku.ijk.media.widget.media): a FrameLayout holding a TextureRenderView, a cut-image view
 * and an IjkMediaPlayer (the stand-in player), with only the members the SDK's subclasses and
 * callers use. States follow ijkplayer: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing,
 * 4 paused, 5 completed. A source is opened on setVideoURI; once prepared it starts when auto play
 * is on or start() was asked for. With reconnect-on-completion (live), a completed source is
 * opened again up to the reconnect limit before completion is reported.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    protected Uri mUri;
    protected Map<String, String> mHeaders;
    protected int mCurrentState = STATE_IDLE;
    protected int mTargetState = STATE_IDLE;
    protected int mSeekWhenPrepared;
    protected IMediaPlayer mMediaPlayer;
    protected TextureRenderView mRenderView;
    protected int mCurrentAspectRatio;
    protected View mMediaBufferingIndicator;
    protected ImageView imageView;
    protected boolean mIsLive;

    protected IMediaPlayer.OnCompletionListener mOnCompletionListener;
    protected IMediaPlayer.OnPreparedListener mOnPreparedListener;
    protected IMediaPlayer.OnErrorListener mOnErrorListener;
    protected IMediaPlayer.OnInfoListener mOnInfoListener;
    protected IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    protected IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

    private boolean autoPlay;
    private boolean reconnectWhenOnCompletion;
    private int reconnectMaxNum;
    private int reconnectCount;

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setRender(2);
        imageView = new ImageView(context);
        imageView.setVisibility(View.GONE);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The stand-in has one render, the TextureView, so every render value gives it.
     */
    public void setRender(int render) {
        if (mRenderView != null) removeView(mRenderView);
        mRenderView = new TextureRenderView(getContext());
        mRenderView.setAspectRatio(mCurrentAspectRatio);
        addView(mRenderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        setVideoURI(uri, null);
    }

    protected void setVideoURI(Uri uri, Map<String, String> headers) {
        mUri = uri;
        mHeaders = headers;
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public IMediaPlayer createPlayer() {
        return new IjkMediaPlayer();
    }

    /**
     * The library's openVideo does nothing until the render surface exists, and turns a
     * setDataSource IOException into an onError call; this stub opens at once, and its
     * setDataSource throws nothing.
     */
    protected void openVideo() {
        if (mUri == null) return;
        releasePlayer();
        mMediaPlayer = createPlayer();
        mMediaPlayer.setOnPreparedListener(preparedListener);
        mMediaPlayer.setOnCompletionListener(completionListener);
        mMediaPlayer.setOnErrorListener(errorListener);
        mMediaPlayer.setOnInfoListener(infoListener);
        mMediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        mMediaPlayer.setDataSource(getContext(), mUri, mHeaders);
        mMediaPlayer.prepareAsync();
        mCurrentState = STATE_PREPARING;
        attachMediaController();
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
        }
    }

    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(mp);
            // The whole source is at hand at once (see getBufferPercentage).
            if (mOnBufferingUpdateListener != null) mOnBufferingUpdateListener.onBufferingUpdate(mp, 100);
            setMediaControllerEnable(true);
            if (mSeekWhenPrepared != 0) seekTo(mSeekWhenPrepared);
            if (autoPlay || mTargetState == STATE_PLAYING) {
                start();
                mediaControllerShow();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            // A live source that ends is taken as a dropped stream and opened again.
            if (reconnectWhenOnCompletion && reconnectCount < reconnectMaxNum) {
                reconnectCount++;
                mTargetState = STATE_PLAYING;
                openVideo();
                return;
            }
            mediaControllerHide();
            if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(mp);
        }
    };

    /**
     * When no outside listener handles the error, ijkplayer's sample view also shows an error
     * dialog; this stub only records the error state and passes the listener's result on.
     */
    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mediaControllerHide();
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    /**
     * The library's view also turns its render when it gets rotation-change info; this stub only
     * forwards every info code.
     */
    private final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            if (mOnSeekCompleteListener != null) mOnSeekCompleteListener.onSeekComplete(mp);
        }
    };

    public boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    @Override
    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public int getDuration() {
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * The stand-in reads no data ahead, so a prepared source counts as fully buffered.
     */
    @Override
    public int getBufferPercentage() {
        return isInPlaybackState() ? 100 : 0;
    }

    /**
     * This stub always returns true, even before preparing or after an error; the library returns
     * a flag that it sets once the player is prepared.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    public void setIsLive(boolean isLive) {
        mIsLive = isLive;
    }

    /**
     * Packet buffering is a decoder option; the stand-in decodes nothing, so there is nothing to set.
     */
    public void setIsBuffer(boolean isBuffer) {
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setReconnectWhenOnCompletion(boolean reconnect) {
        reconnectWhenOnCompletion = reconnect;
        reconnectCount = 0;
    }

    public void setReconnectMaxNum(int maxNum) {
        reconnectMaxNum = maxNum;
    }

    /**
     * Z order applies to SurfaceView renders; the TextureView render draws in the view tree.
     */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    /**
     * The stand-in's sources carry no timed-text track, so this listener is never called.
     */
    public void setOnTimedTextListener(IMediaPlayer.OnTimedTextListener l) {
    }

    // Media controller hooks: the view has no controller of its own; subclasses attach one.
    protected void attachMediaController() {
    }

    public void toggleMediaControlsVisiblity() {
    }

    protected void setMediaControllerEnable(boolean enable) {
    }

    protected void mediaControllerShow() {
    }

    protected void mediaControllerShow(int timeout) {
    }

    protected void mediaControllerHide() {
    }
}
