/*
 * Receives each playback broadcast that is due, as a raw JSONObject.
 */
package com.zalrerex.sdk.event;

import org.json.JSONObject;

/**
 * 回放广播：到达广播时间时回调该条广播
 */
public interface PlaybackBroadcastListener {
    void onBroadcast(JSONObject broadcast);
}
