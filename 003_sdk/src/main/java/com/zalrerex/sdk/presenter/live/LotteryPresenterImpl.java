/*
 * Listens on the shared socket for lottery start and stop events and passes them to an
 * HtLotteryListener. The constructor registers for both events and destroy unregisters them, so an
 * instance keeps receiving events until destroy runs. Stop results reach the listener only when
 * their result list has at least one entry.
 */
package com.zalrerex.sdk.presenter.live;

import android.content.Context;

import com.zalrerex.sdk.event.HtLotteryListener;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.LotteryResult;
import com.zalrerex.sdk.socket.SocketManager;

import io.socket.emitter.Emitter;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

/**
 * 抽奖业务类
 */
public class LotteryPresenterImpl implements Emitter.Listener {
    private SoftReference<Context> contextRef;
    private SocketManager socketManager;
    private HtLotteryListener lotteryListener;

    public LotteryPresenterImpl(Context context) {
        // Keeps the application context through a soft reference rather than the context passed
        // in.
        contextRef = new SoftReference<Context>(context.getApplicationContext());
        socketManager = SocketManager.getInstance();
        if (null != socketManager) {
            socketManager.on("lottery:start", this);
            socketManager.on("lottery:stop", this);
        }

    }

    public void setHtLotteryListener(HtLotteryListener lotteryListener) {
        this.lotteryListener = lotteryListener;
    }

    @Override
    public void call(Object... args) {
        if (args == null || args.length == 0) return;
        for (int i = 0; i < args.length; i++) {
            // Each argument is read as a JSONObject with "cmd" and an "args" object; entries
            // without an args object are skipped, so even a start event needs one although
            // lotteryStart ignores it.
            final JSONObject data = (JSONObject) args[i];

            final String cmd = data.optString("cmd");
            JSONObject jsonObject = data.optJSONObject("args");
            if (jsonObject == null) continue;
            if (cmd.equals("lottery:start")) {
                lotteryStart(jsonObject);
            } else if (cmd.equals("lottery:stop")) {
                lotteryStop(jsonObject);
            }
        }
    }

    public void lotteryStart(JSONObject data) {
        if (lotteryListener != null) {
            ZalreRexLogger.d("HtLotteryListener.lotteryStart()");
            lotteryListener.lotteryStart();
        }
    }

    public void lotteryStop(JSONObject jsonObject) {
        LotteryResult result = LotteryResult.objectFromData(jsonObject.toString());
        // A missing or empty result list suppresses the stop callback.
        if (lotteryListener != null && result.getResult() != null && result.getResult().size() > 0) {
            ZalreRexLogger.d("HtLotteryListener.lotteryStop()");
            lotteryListener.lotteryStop(result);
        }
    }


    /**
     * 释放持有对象
     */
    public void destroy() {
        if (socketManager != null) {
            // Mirrors the two registrations made in the constructor.
            socketManager.off("lottery:start", this);
            socketManager.off("lottery:stop", this);
        }

        lotteryListener = null;
        socketManager = null;
        if (contextRef != null) contextRef.clear();
        contextRef = null;
    }
}
