/*
 * Subscribes this object to twelve "rtc:" event names on the inherited emitter. Each incoming
 * payload's "cmd" string and "args" object are forwarded to an RtcEventDispatcher on the UI
 * thread. The dispatcher comes from the constructor or the setter. subscribe and unsubscribe list
 * the same names, so every registration is removed again. destroy runs the base teardown and then
 * drops the dispatcher.
 */
package com.zalrerex.sdk.rtc.impl;

import android.text.TextUtils;

import com.zalrerex.sdk.rtc.RtcEventDispatcher;
import com.zalrerex.utils.HandlerUtil;

import org.json.JSONObject;

/**
 * rtc事件触发器
 */
public class RtcEmitter extends BaseEmitter {
    /**
     * Checked inside each posted task rather than at arrival, so events already queued when
     * destroy nulls it are dropped silently.
     */
    private RtcEventDispatcher platformParser;


    public RtcEmitter() {
    }

    public RtcEmitter(RtcEventDispatcher platformParser) {
        this.platformParser = platformParser;
    }

    public void setPlatformParser(RtcEventDispatcher platformParser) {
        this.platformParser = platformParser;
    }

    /**
     * 重写父类方法，订阅事件：rtc
     */
    @Override
    protected final void subscribe() {
        if (emitter == null) {
            return;
        }
        emitter.on("rtc:start", this);
        emitter.on("rtc:stop", this);
        emitter.on("rtc:up", this);
        emitter.on("rtc:kick", this);
        emitter.on("rtc:invite", this);
        emitter.on("rtc:respondinvite", this);
        emitter.on("rtc:apply", this);
        emitter.on("rtc:down", this);
        emitter.on("rtc:cancel", this);
        emitter.on("rtc:zoom", this);
        emitter.on("rtc:media", this);
        emitter.on("rtc:power", this);
    }

    /**
     * 重写父类方法，取消订阅事件
     */
    @Override
    protected final void unsubscribe() {
        if (emitter == null) {
            return;
        }
        emitter.off("rtc:start", this);
        emitter.off("rtc:stop", this);
        emitter.off("rtc:up", this);
        emitter.off("rtc:kick", this);
        emitter.off("rtc:invite", this);
        emitter.off("rtc:respondinvite", this);
        emitter.off("rtc:apply", this);
        emitter.off("rtc:down", this);
        emitter.off("rtc:cancel", this);
        emitter.off("rtc:zoom", this);
        emitter.off("rtc:media", this);
        emitter.off("rtc:power", this);
    }

    @Override
    public void call(Object... objects) {
        if (objects == null || objects.length == 0) return;
        for (Object obj : objects) {
            if (obj == null) continue;
            final JSONObject jsonObject = (JSONObject) obj;
            // A missing "cmd" falls back to the empty string, which the isEmpty check below skips.
            // args may be null and is passed on unchanged.
            final String cmd = jsonObject.optString("cmd", "");
            final JSONObject args = jsonObject.optJSONObject("args");
            if (TextUtils.isEmpty(cmd)) continue;

            // cmd and args are final locals so the Runnable captures this iteration's values, and
            // each payload becomes its own UI-thread task.
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (platformParser != null)
                        platformParser.dispatchEvent(cmd, args);
                }
            });
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        platformParser = null;
    }
}
