/*
 * Callbacks that report loading of playback messages: the message count on success, or a failure
 * message.
 */
package com.zalrerex.sdk.event.playbackMsgListener;

public interface HtDispatchPlaybackMsgListener {
    void getPlaybackMsgSuccess(int msgSize);
    void getPlaybackMsgFail(String msg);
}
