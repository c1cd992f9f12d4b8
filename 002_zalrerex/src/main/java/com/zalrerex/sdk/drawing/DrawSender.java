/*
 * Keeps one shared start time and turns each drawable into an upload. sendDraw measures the time
 * since the start, encodes through DrawJsonEncoder and queues a DrawUploadTask on HttpExecutor.
 */
package com.zalrerex.sdk.drawing;

import com.zalrerex.sdk.http.HttpExecutor;
import com.zalrerex.whiteboard.drawable.CDrawable;

public final class DrawSender {
    private long startTime = 0L;
    private static DrawSender instance;

    public interface DrawCallback {
        void onSuccess(String result);

        void onError(String errorMsg);
    }

    public static DrawSender getInstance() {
        if (instance == null) {
            instance = new DrawSender();
        }
        return instance;
    }

    private DrawSender() {}

    /**
     * The start time is in seconds: 0 means now, and any other value is taken as given.
     */
    public final void setStartTime(long startTime) {
        if (startTime == 0L) {
            // 起始时间以秒为单位
            this.startTime = System.currentTimeMillis() / 1000L;
        } else {
            this.startTime = startTime;
        }
    }

    public final void sendDraw(String userId, int pageIndex, CDrawable cDrawable) {

        float duration = 0f;
        // 计算实时性
        if (startTime > 0L) {
            long start = startTime * 1000;
            long now = System.currentTimeMillis();
            // Elapsed ms become tenths of a second, truncated: 12345 ms gives 123450 / 1000 = 123,
            // then 12.3f. With no start time set, the value stays 0.
            duration = ((now - start) * 10 / 1000 / 10f);
        }

        String drawContentJSON = DrawJsonEncoder.encodeDraw(userId, pageIndex, duration, cDrawable);
        // The task gets a null callback, so the upload result is not reported to anyone.
        HttpExecutor.getInstance().execute(new DrawUploadTask(this, drawContentJSON, null));
    }

    /**
     * The next getInstance builds a new sender with a start time of 0.
     */
    public static void resetInstance() {
        instance = null;
    }
}
