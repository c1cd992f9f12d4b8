/*
 * Dispatches live state: class start with its JSON payload, class stop, and the init result.
 */
package com.zalrerex.sdk.event;

import org.json.JSONObject;

/**
 * 直播状态分发：初始化结果、上课、下课
 */
public interface LiveOperatorsDispatcher {
    void liveStart(JSONObject jsonObject);

    void liveStop();

    void onInitSuccess();

    void onInitFail(String err);
}
