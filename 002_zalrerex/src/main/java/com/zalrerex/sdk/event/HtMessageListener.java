package com.zalrerex.sdk.event;

import org.json.JSONObject;

/**
 * 按消息类型监听的 socket 消息（HtSdk.on(type, listener)）
 */
public interface HtMessageListener {
    void receiveMessage(JSONObject message);
}
