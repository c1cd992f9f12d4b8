package com.zalrerex.sdk.event.dispatchEvent;

/**
 * Receives every message of the live-in room by event name. It does not extend
 * BasicDispatchListener; LiveInSdk casts it when registering.
 */
public interface HtDispatchMessageListener {
    void dispatchMessage(String evt, Object data);
}
