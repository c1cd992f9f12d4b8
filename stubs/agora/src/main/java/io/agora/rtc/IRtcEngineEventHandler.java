package io.agora.rtc;

/**
 * Stand-in for the Agora RTC engine's event handler (io.agora.rtc.IRtcEngineEventHandler): the
 * callbacks the engine stand-in fires, with the real SDK's signatures. Each does nothing unless
 * overridden.
 */
public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }
}
