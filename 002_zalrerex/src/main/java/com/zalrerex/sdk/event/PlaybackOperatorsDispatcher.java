/*
 * Dispatches the playback init result; a failure carries a code and a message.
 */
package com.zalrerex.sdk.event;

/**
 * 回放初始化结果分发
 */
public interface PlaybackOperatorsDispatcher {
    void onInitSuccess();

    void onInitFail(int code, String msg);
}
