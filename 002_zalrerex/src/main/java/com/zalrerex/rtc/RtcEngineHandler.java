/*
 * Holds at most one engine: init creates it, and callers then set the encoder profile and role,
 * join a channel and build local or remote video views, and finally leave and release. The engine
 * gets one event handler object. Its overrides copy their arguments into a Runnable and queue it
 * on the main Handler. The listener is read only when the Runnable runs, so it can be set or
 * swapped at any time.
 */
package com.zalrerex.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.zalrerex.rtc.openlive.config.RtcVideoType;
import com.zalrerex.rtc.openlive.event.RtcEventListener;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * rtc引擎封装：创建引擎、设置角色、加入频道、本地/远端视频窗口和音视频开关。
 * 引擎回调切到主线程后交给 RtcEventListener。init 之前和 release 之后的调用不做任何事。
 */
public class RtcEngineHandler {
    private final Context context;
    /**
     * Bound to the main looper, so every listener call runs on the UI thread, whatever thread the
     * engine reports on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until init succeeds and again after release. Each public method returns early while it
     * is null.
     */
    private RtcEngine rtcEngine;
    private RtcEventListener listener;

    /**
     * Passed to RtcEngine.create. Where the listener method takes fewer values, such as width,
     * height and elapsed, the override drops them.
     */
    private final IRtcEngineEventHandler engineEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The listener field is read when the posted Runnable runs, not when the event
                    // came in, so a listener set in between gets the event.
                    listener.onJoinChannelSuccess(channel, uid, elapsed);
                }
            });
        }

        @Override
        public void onUserJoined(final int uid, final int elapsed) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onUserJoined(uid, elapsed);
                }
            });
        }

        @Override
        public void onUserOffline(final int uid, final int reason) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onUserOffline(uid, reason);
                }
            });
        }

        @Override
        public void onUserMuteAudio(final int uid, final boolean muted) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onUserMuteAudio(uid, muted);
                }
            });
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onUserMuteVideo(uid, muted);
                }
            });
        }

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFirstLocalVideoFrame();
                }
            });
        }

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFirstRemoteVideoDecoded(uid);
                }
            });
        }
    };

    public RtcEngineHandler(Context context) {
        this.context = context;
    }

    public void setRtcEventListener(RtcEventListener listener) {
        this.listener = listener;
    }

    /**
     * 创建引擎（直播模式，开启视频）。appId 无效时通过 onError 回调错误码
     */
    public void init(String appId) {
        // A second init while an engine exists is ignored, so the first engine and its app id stay
        // in use.
        if (rtcEngine != null) {
            return;
        }
        try {
            // The field is assigned only if create returns normally; after a throw it stays null
            // and all later calls do nothing.
            rtcEngine = RtcEngine.create(context, appId, engineEventHandler);
        } catch (Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(Constants.ERR_INVALID_APP_ID);
                }
            });
            return;
        }
        // Profile and video are set right after creation, before any role or join call can reach
        // the engine.
        rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        rtcEngine.enableVideo();
    }

    /**
     * 设置视频编码参数，为空时使用引擎默认值
     */
    public void setVideoProfile(VideoEncoderConfiguration configuration) {
        if (rtcEngine == null || configuration == null) {
            return;
        }
        rtcEngine.setVideoEncoderConfiguration(configuration);
    }

    /**
     * 设置角色：1 主播，2 观众
     */
    public void configEngine(int role) {
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.setClientRole(role);
    }

    public void enableWebSdkInteroperability(boolean enabled) {
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.enableWebSdkInteroperability(enabled);
    }

    /**
     * 加入频道，失败时通过 onError 回调错误码
     */
    public void joinChannel(String channelKey, String channel, int uid) {
        if (rtcEngine == null) {
            return;
        }
        // A negative result is an error code; it is negated, so onError gets a positive value, for
        // example -17 becomes 17.
        final int result = rtcEngine.joinChannel(channelKey, channel, "", uid);
        if (result < 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(-result);
                }
            });
        }
    }

    /**
     * 创建本地视频窗口，并按用户的音视频状态开关本地摄像头和麦克风
     */
    public SurfaceView createLocalVideo(int uid, boolean audioOpen, boolean videoOpen) {
        if (rtcEngine == null) {
            return null;
        }
        // Each call makes a new SurfaceView; nothing shows until the caller adds it to a layout.
        SurfaceView surfaceView = RtcEngine.CreateRendererView(context);
        rtcEngine.setupLocalVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        // Video is switched by enabling or disabling capture, audio by muting the sent stream:
        // audioOpen false mutes it, true unmutes it.
        rtcEngine.enableLocalVideo(videoOpen);
        rtcEngine.muteLocalAudioStream(!audioOpen);
        return surfaceView;
    }

    /**
     * 创建视频窗口，type 为 {@link RtcVideoType#VIDEO_REMOTE} 时绑定远端用户 uid 的视频
     */
    public SurfaceView setUpVideo(int uid, int type) {
        if (rtcEngine == null) {
            return null;
        }
        SurfaceView surfaceView = RtcEngine.CreateRendererView(context);
        VideoCanvas canvas = new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, uid);
        // Any type other than VIDEO_REMOTE binds the view as the local preview.
        if (type == RtcVideoType.VIDEO_REMOTE) {
            rtcEngine.setupRemoteVideo(canvas);
        } else {
            rtcEngine.setupLocalVideo(canvas);
        }
        return surfaceView;
    }

    public void muteLocalAudioStream(boolean muted) {
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.muteLocalAudioStream(muted);
    }

    public void enableLocalVideo(boolean enabled) {
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.enableLocalVideo(enabled);
    }

    public void switchCamera() {
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.switchCamera();
    }

    public void adjustPlaybackSignalVolume(int volume) {
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.adjustPlaybackSignalVolume(volume);
    }

    public void leaveChannel() {
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.leaveChannel();
    }

    /**
     * 销毁引擎，未送达的回调一并丢弃
     */
    public void release() {
        // Queued callbacks are removed even when no engine exists, so nothing posted before
        // release reaches the listener afterwards.
        mainHandler.removeCallbacksAndMessages(null);
        if (rtcEngine == null) {
            return;
        }
        // The field is cleared before the static destroy call, so the null checks in the other
        // methods stop using the engine from here on.
        rtcEngine = null;
        RtcEngine.destroy();
    }

    /**
     * 回调切到主线程，送达时监听器为空则丢弃
     */
    private void post(final Runnable callback) {
        // Each event becomes its own message in the Handler queue, so the listener gets events in
        // the order they were posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    callback.run();
                }
            }
        });
    }
}
