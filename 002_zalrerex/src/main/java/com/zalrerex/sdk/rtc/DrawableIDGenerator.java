package com.zalrerex.sdk.rtc;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.whiteboard.util.DrawableIDGenerateTool;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids of the drawables this user draws: "{xid}_{ms}_{n}". The xid in the id lets
 * WhiteboardPresenterImpl hand the user's own drawables back to them when they return.
 */
class DrawableIDGenerator implements DrawableIDGenerateTool.IDGenerator {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public String generateID() {
        return MtConfig.xid + "_" + System.currentTimeMillis() + "_" + count.incrementAndGet();
    }
}
