/*
 * Each call here completes before it returns and changes only fields of engines in this process,
 * all under one static lock. The real engine works through its own threads and servers.
 */
package io.agora.rtc;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Agora RTC engine (io.agora.rtc.RtcEngine). It has no camera, microphone, codec
 * or network: an engine "publishes" its camera and microphone only as state. Engines of this
 * process that join the same channel name see one another: a broadcaster joining, leaving or
 * becoming audience, and turning its camera or microphone on or off, is reported to the other
 * engines of the channel through their IRtcEngineEventHandler, on the calling thread. The real
 * engine is one per process; here create() makes a new engine each time (each stands for one
 * device) and destroy() ends them all.
 */
public class RtcEngine {
    private static final Object LOCK = new Object();
    private static final List<RtcEngine> ENGINES = new ArrayList<>();
    /** uids handed out when joinChannel is given 0 */
    private static int nextUid = 100000;

    private final IRtcEngineEventHandler handler;
    private int channelProfile;
    private int role = Constants.CLIENT_ROLE_AUDIENCE;
    private String channel;
    private int uid;
    private long joinTime;
    private boolean videoEnabled;
    private boolean localVideoEnabled = true;
    private boolean audioMuted;
    private boolean webSdkInteroperability;
    private boolean frontCamera = true;
    private int playbackSignalVolume = 100;
    private VideoEncoderConfiguration encoderConfiguration;
    private VideoCanvas localCanvas;
    /** remote uids whose first video frame has been reported */
    private final Set<Integer> decodedUids = new HashSet<>();

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (TextUtils.isEmpty(appId)) {
            throw new Exception("invalid app id, error " + Constants.ERR_INVALID_APP_ID);
        }
        RtcEngine engine = new RtcEngine(handler);
        synchronized (LOCK) {
            ENGINES.add(engine);
        }
        return engine;
    }

    public static void destroy() {
        synchronized (LOCK) {
            for (RtcEngine engine : new ArrayList<>(ENGINES)) {
                engine.leaveChannel();
            }
            ENGINES.clear();
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int role) {
        if (role != Constants.CLIENT_ROLE_BROADCASTER && role != Constants.CLIENT_ROLE_AUDIENCE) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        synchronized (LOCK) {
            boolean was = isPublishing();
            this.role = role;
            if (was != isPublishing()) {
                for (RtcEngine peer : peers()) {
                    if (was) peer.seeLeave(this, Constants.USER_OFFLINE_BECOME_AUDIENCE);
                    else peer.seeJoin(this);
                }
            }
        }
        return 0;
    }

    public int enableVideo() {
        return updateVideo(true, localVideoEnabled);
    }

    public int enableLocalVideo(boolean enabled) {
        return updateVideo(videoEnabled, enabled);
    }

    /**
     * Only the dimensions have any effect, as the sizes reported in first-frame callbacks. Frame
     * rate, bitrate and orientation change nothing here.
     */
    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        if (config == null) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        encoderConfiguration = config;
        return 0;
    }

    public int enableWebSdkInteroperability(boolean enabled) {
        webSdkInteroperability = enabled;
        return 0;
    }

    /**
     * The token and optionalInfo are ignored, so any key joins, whereas the real engine checks the
     * token against the app id.
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (TextUtils.isEmpty(channelName)) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        synchronized (LOCK) {
            if (channel != null || !ENGINES.contains(this)) {
                return -Constants.ERR_JOIN_CHANNEL_REJECTED;
            }
            channel = channelName;
            uid = optionalUid != 0 ? optionalUid : nextUid++;
            joinTime = SystemClock.elapsedRealtime();
            // This fires inside joinChannel with elapsed 0, while the real engine reports success
            // later, after the server accepts the join.
            handler.onJoinChannelSuccess(channel, uid, 0);
            for (RtcEngine peer : peers()) {
                if (peer.isPublishing()) seeJoin(peer);
                if (isPublishing()) peer.seeJoin(this);
            }
        }
        return 0;
    }

    public int leaveChannel() {
        synchronized (LOCK) {
            if (channel == null) {
                return 0;
            }
            if (isPublishing()) {
                for (RtcEngine peer : peers()) {
                    peer.seeLeave(this, Constants.USER_OFFLINE_QUIT);
                }
            }
            channel = null;
            decodedUids.clear();
        }
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        synchronized (LOCK) {
            localCanvas = local;
            if (local != null && publishesVideo()) firstLocalFrame();
        }
        return 0;
    }

    /**
     * This only rejects null and draws nothing, whereas the real engine renders the remote uid's
     * stream into the canvas view.
     */
    public int setupRemoteVideo(VideoCanvas remote) {
        return remote == null ? -Constants.ERR_INVALID_ARGUMENT : 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        synchronized (LOCK) {
            if (audioMuted == muted) return 0;
            audioMuted = muted;
            if (isPublishing()) {
                for (RtcEngine peer : peers()) {
                    peer.handler.onUserMuteAudio(uid, muted);
                }
            }
        }
        return 0;
    }

    /**
     * Only flips a field that nothing reads, whereas the real call switches the device between its
     * front and rear cameras.
     */
    public int switchCamera() {
        frontCamera = !frontCamera;
        return 0;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        if (volume < 0 || volume > 400) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        playbackSignalVolume = volume;
        return 0;
    }

    private int updateVideo(boolean enabled, boolean localEnabled) {
        synchronized (LOCK) {
            boolean was = publishesVideo();
            videoEnabled = enabled;
            localVideoEnabled = localEnabled;
            boolean now = publishesVideo();
            if (was == now) return 0;
            if (now && localCanvas != null) firstLocalFrame();
            if (isPublishing()) {
                for (RtcEngine peer : peers()) {
                    peer.handler.onUserMuteVideo(uid, !now);
                    if (now) peer.seeVideo(this);
                }
            }
        }
        return 0;
    }

    /** a broadcaster in a channel (in a communication channel everyone is) */
    private boolean isPublishing() {
        return channel != null && (channelProfile != Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
                || role == Constants.CLIENT_ROLE_BROADCASTER);
    }

    private boolean publishesVideo() {
        return videoEnabled && localVideoEnabled;
    }

    private List<RtcEngine> peers() {
        List<RtcEngine> peers = new ArrayList<>();
        if (channel == null) return peers;
        for (RtcEngine engine : ENGINES) {
            if (engine != this && channel.equals(engine.channel)) peers.add(engine);
        }
        return peers;
    }

    private void seeJoin(RtcEngine remote) {
        handler.onUserJoined(remote.uid, elapsed());
        if (remote.audioMuted) handler.onUserMuteAudio(remote.uid, true);
        if (remote.publishesVideo()) seeVideo(remote);
        else handler.onUserMuteVideo(remote.uid, true);
    }

    private void seeLeave(RtcEngine remote, int reason) {
        decodedUids.remove(remote.uid);
        handler.onUserOffline(remote.uid, reason);
    }

    private void seeVideo(RtcEngine remote) {
        if (decodedUids.add(remote.uid)) {
            VideoEncoderConfiguration.VideoDimensions size = remote.videoSize();
            handler.onFirstRemoteVideoDecoded(remote.uid, size.width, size.height, elapsed());
        }
    }

    private void firstLocalFrame() {
        VideoEncoderConfiguration.VideoDimensions size = videoSize();
        handler.onFirstLocalVideoFrame(size.width, size.height, elapsed());
    }

    private VideoEncoderConfiguration.VideoDimensions videoSize() {
        return encoderConfiguration != null && encoderConfiguration.dimensions != null
                ? encoderConfiguration.dimensions : VideoEncoderConfiguration.VD_640x360;
    }

    private int elapsed() {
        return channel == null ? 0 : (int) (SystemClock.elapsedRealtime() - joinTime);
    }
}
