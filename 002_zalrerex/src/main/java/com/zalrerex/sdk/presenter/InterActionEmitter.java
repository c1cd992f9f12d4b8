/*
 * Listens for the socket "interaction" event, turns the args object of each JSON payload into an
 * InterActionEntity, and posts it to the UI thread. There it is passed to the
 * InterActionDispatcher as a one-item list. The BaseEmitter constructor calls subscribe before
 * this constructor's body assigns dispatcher. The listener is therefore registered while
 * dispatcher is still null. destroy unsubscribes and then drops the dispatcher.
 */
package com.zalrerex.sdk.presenter;

import com.zalrerex.sdk.module.InterActionEntity;
import com.zalrerex.sdk.rtc.impl.BaseEmitter;
import com.zalrerex.utils.HandlerUtil;

import org.json.JSONObject;

import java.util.Collections;

/**
 * 互动事件触发器：订阅 socket 的 interaction 事件，在主线程交给 InterActionDispatcher
 */
public class InterActionEmitter extends BaseEmitter {
    private InterActionDispatcher dispatcher;

    public InterActionEmitter(InterActionDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    protected final void subscribe() {
        if (emitter == null) {
            return;
        }
        emitter.on("interaction", this);
    }

    @Override
    protected final void unsubscribe() {
        if (emitter == null) {
            return;
        }
        emitter.off("interaction", this);
    }

    @Override
    public void call(Object... objects) {
        if (objects == null) return;
        for (Object obj : objects) {
            if (!(obj instanceof JSONObject)) continue;
            JSONObject args = ((JSONObject) obj).optJSONObject("args");
            if (args == null) continue;
            // The args object is turned back into a string because objectFromData parses from
            // text.
            final InterActionEntity entity = InterActionEntity.objectFromData(args.toString());
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // dispatcher is read when the task runs, not when it is posted, so an event
                    // still queued when destroy runs is dropped.
                    if (dispatcher != null) {
                        dispatcher.dispatchInterActionList(Collections.singletonList(entity));
                    }
                }
            });
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        dispatcher = null;
    }
}
