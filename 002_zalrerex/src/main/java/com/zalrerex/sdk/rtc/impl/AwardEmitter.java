/*
 * Receives "award:send" events from the inherited emitter and turns each payload's "args" object
 * into an AwardEntity. It hands that entity to the registered listener on the UI thread. subscribe
 * and unsubscribe attach and detach this object for that one event name. destroy runs the base
 * teardown and then drops the listener.
 */
package com.zalrerex.sdk.rtc.impl;

import com.zalrerex.sdk.rtc.entity.AwardEntity;
import com.zalrerex.utils.HandlerUtil;

import org.json.JSONObject;

/**
 * 发奖事件触发器
 */
public class AwardEmitter extends BaseEmitter {
    /**
     * Read when each posted task runs, not when the event arrives, so a listener cleared by
     * destroy before then receives nothing.
     */
    private OnInnerAwardListener awardListener;

    /**
     * 重写父类方法，订阅事件：发奖
     */
    @Override
    protected final void subscribe() {
        if (emitter == null) {
            return;
        }
        emitter.on("award:send", this);
    }

    /**
     * 重写父类方法，取消订阅事件
     */
    @Override
    protected final void unsubscribe() {
        if (emitter == null) {
            return;
        }
        emitter.off("award:send", this);
    }

    @Override
    public void call(Object... objects) {
        if (objects == null || objects.length == 0) return;
        for (Object obj : objects) {
            JSONObject jsonObject = (JSONObject) obj;
            JSONObject argsJSONObject = jsonObject.optJSONObject("args");
            // A payload without an "args" object is skipped, and the remaining objects in the same
            // call are still delivered.
            if (argsJSONObject == null) continue;
            final AwardEntity award = AwardEntity.objectFromData(argsJSONObject.toString());
            // Each parsed award becomes its own UI-thread task, and the final local lets the
            // Runnable capture this iteration's entity.
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (awardListener != null) {
                        awardListener.receive(award);
                    }
                }
            });
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        awardListener = null;
    }

    public void setAwardListener(OnInnerAwardListener awardListener) {
        this.awardListener = awardListener;
    }

    /**
     * 内部发奖回调接口
     */
    public interface OnInnerAwardListener {
        void receive(AwardEntity award);
    }
}
