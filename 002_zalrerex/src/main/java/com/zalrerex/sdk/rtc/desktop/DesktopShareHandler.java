/*
 * Turns t=151 signaling messages into desktop share start and stop calls on an IRtcDesktop. After
 * the two-argument constructor, the first message is not acted on. It only records in pendingStart
 * whether its c value was non-empty and not "2|0". resumePending later starts sharing once, based
 * on that record.
 */
package com.zalrerex.sdk.rtc.desktop;

import android.text.TextUtils;

import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.rtc.interfaces.IRtcDesktop;

import org.json.JSONObject;

/**
 * 桌面分享消息处理器
 * <p>
 * 负责处理 t=151 的桌面分享启停信号，以及首条消息对应的延迟启动逻辑。
 */
public final class DesktopShareHandler {

    private IRtcDesktop desktop;
    private boolean ignoreFirst;
    private boolean pendingStart;

    public DesktopShareHandler() {
    }

    public DesktopShareHandler(IRtcDesktop desktop, boolean ignore) {
        this.desktop = desktop;
        this.ignoreFirst = true;
    }

    public final void handleMessage(JSONObject object) {
        if (ignoreFirst) {
            ignoreFirst = false;
            String c = object.optString("c", "");
            pendingStart = !TextUtils.isEmpty(c) && !"2|0".equals(c);
            return;
        }

        if (object == null || desktop == null) return;

        int t = object.optInt("t");
        String c = object.optString("c", "");

        // Only "0|2" starts sharing and only "2|0" stops it; any other non-empty c for t=151 is
        // ignored.
        if (t == 151 && !TextUtils.isEmpty(c)) {
            if ("0|2".equals(c)) {
                ZalreRexLogger.i("rtc 桌面分享开启");
                desktop.startRtcDesktop();
            } else if ("2|0".equals(c)) {
                ZalreRexLogger.i("rtc 桌面分享关闭");
                desktop.stopRtcDesktop();
            }
        }
    }

    public final void cancelIgnoreFirst(boolean pending) {
        ignoreFirst = false;
    }

    public final void resumePending() {
        if (pendingStart && desktop != null) {
            desktop.startRtcDesktop();
            // The flag is cleared after starting, so repeated calls start sharing at most once.
            pendingStart = false;
        }
    }

    public final void reset() {
        ignoreFirst = false;
        pendingStart = false;
    }
}
