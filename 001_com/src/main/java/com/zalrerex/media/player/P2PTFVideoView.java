/*
 * Plays video through the inherited view and, when P2P mode is switched on, swaps the source URL
 * for one returned by ZalreRexP2P before passing it on. Its own info and prepared listeners are
 * installed on the parent view, and the public setters only record the caller's listeners, so each
 * event reaches the P2P layer and is then forwarded. Stopping or releasing pauses the current P2P
 * task. setUseP2pPlay must be called before the URL is set to take effect.
 */
package com.zalrerex.media.player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Wraps PlayerVideoView so that, when useP2pPlay is set, the URL is routed through ZalreRexP2P and
 * buffering, prepared and duration events are passed on to it.
 */
public class P2PTFVideoView extends PlayerVideoView {

    private boolean useP2pPlay = false;

    public P2PTFVideoView(Context context) {
        this(context, null);
    }

    public P2PTFVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public P2PTFVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Field initializers have already run once super(...) returns, so both internal listeners
        // are non-null here. super is used because this class's own setters only store the
        // caller's listener.
        super.setOnInfoListener(internalInfoListener);
        super.setOnPreparedListener(internalPreparedListener);
    }

    public boolean isUseP2pPlay() {
        return useP2pPlay;
    }

    public void setUseP2pPlay(boolean useP2pPlay) {
        this.useP2pPlay = useP2pPlay;
    }

    @Override
    protected void setVideoURI(Uri uri, Map<String, String> headers) {
        if (!useP2pPlay) {
            super.setVideoURI(uri, headers);
            return;
        }

        // If init fails, getConverUrl finds no engine and hands back the original URL, so playback
        // still goes direct.
        if (!ZalreRexP2P.isInited()) {
            ZalreRexP2P.init(getContext());
        }

        String url = uri.toString();
        String conver = ZalreRexP2P.getConverUrl(url);
        super.setVideoURI(Uri.parse(conver), headers);
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();

        ZalreRexP2P.stopYFp2pTask();
    }

    @Override
    public void release() {
        super.release();

        // Drops the caller's listeners; the internal ones go back to super, which release cleared,
        // so a later path still reports to P2P and to listeners set after this.
        super.setOnInfoListener(internalInfoListener);
        super.setOnPreparedListener(internalPreparedListener);
        userInfoListener = null;
        userPreparedListener = null;

        ZalreRexP2P.stopYFp2pTask();
    }

    private IMediaPlayer.OnInfoListener userInfoListener;
    private IMediaPlayer.OnPreparedListener userPreparedListener;

    private IMediaPlayer.OnInfoListener internalInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // The caller's return value is ignored, and true is returned in every case.
            if (userInfoListener != null) {
                userInfoListener.onInfo(mp, what, extra);
            }
            if (IMediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                ZalreRexP2P.notifyPlayBuffering();
            } else if (IMediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                ZalreRexP2P.notifyPlaySuccess();
            }

            return true;
        }
    };
    private IMediaPlayer.OnPreparedListener internalPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            //上报视频时长（秒）
            int duration = P2PTFVideoView.this.getDuration();
            // Milliseconds are rounded to whole seconds, e.g. 90500 ms gives 90.5f and rounds to
            // 91.
            ZalreRexP2P.setVideoDuration(Math.round(duration / 1000f));

            if (userPreparedListener != null) {
                userPreparedListener.onPrepared(mp);
            }
        }
    };

    @Override
    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        // Stored only; the internal listener installed in the constructor forwards to it.
        this.userInfoListener = listener;
    }

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        this.userPreparedListener = listener;
    }
}
