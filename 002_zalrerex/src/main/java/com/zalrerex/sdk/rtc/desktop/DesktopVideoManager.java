/*
 * Tracks whether desktop sharing is on and forwards start and stop to a DesktopCallback. It also
 * places a desktop video view, created by the RtcController, inside a container. For RTC_MODE,
 * scheduleModeSwitch builds that view; after the given delay, a main-looper Handler reports
 * videoModeSwitchSuccess. stopRtcDesktop tears the view down and schedules a switch to CAMERA_MODE
 * after 1000 ms. release drops every reference and the Handler, after which scheduleModeSwitch
 * does nothing.
 */
package com.zalrerex.sdk.rtc.desktop;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.zalrerex.sdk.module.VideoModeType;
import com.zalrerex.sdk.rtc.RtcController;
import com.zalrerex.sdk.rtc.interfaces.IRtcDesktop;
import com.zalrerex.sdk.widget.MtVideoView;
import com.zalrerex.whiteboard.view.WhiteBoardView;

/**
 * 桌面视频渲染和切换管理器
 * <p>
 * 管理屏幕分享时的桌面视频显示/隐藏，以及视频模式的切换通知。
 */
public final class DesktopVideoManager implements IRtcDesktop {

    /**
     * 桌面分享事件回调
     */
    public interface DesktopCallback {
        void startRtcDesktop();

        void stopRtcDesktop();

        void videoModeSwitchSuccess();
    }

    private View desktopView;
    private ViewGroup container;
    private RtcController controller;
    private boolean started = false;
    /**
     * Bound to the main looper, so videoModeSwitchSuccess is delivered on the UI thread; message
     * code 1 is the only one it acts on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.what == 1 && listener != null) {
                listener.videoModeSwitchSuccess();
            }
        }
    };

    DesktopCallback listener;

    public DesktopVideoManager() {
    }

    public DesktopVideoManager(ViewGroup container, RtcController controller) {
        this.container = null;
        this.controller = controller;
    }

    public final void setContainer(ViewGroup container) {
        this.container = container;
    }

    public final void setListener(DesktopCallback listener) {
        this.listener = listener;
    }

    @Override
    public final boolean isStartedRtcDesktop() {
        return started;
    }

    @Override
    public final void startRtcDesktop() {
        started = true;

        if (listener != null) {
            listener.startRtcDesktop();
        }
    }

    @Override
    public final void stopRtcDesktop() {
        started = false;
        // With no desktop view shown, only the flag is reset; the listener is not told and no mode
        // switch is scheduled.
        if (desktopView == null) {
            return;
        }

        if (listener != null) {
            listener.stopRtcDesktop();
        }

        removeDesktopView();
        scheduleModeSwitch(VideoModeType.CAMERA_MODE, 1000);
    }

    public final void removeDesktopView() {
        if (container == null || desktopView == null) {
            return;
        }
        // Undoes the black backdrop that was set when the view was added.
        container.setBackgroundColor(Color.TRANSPARENT);
        int index = container.indexOfChild(desktopView);
        if (index >= 0) {
            container.removeView(desktopView);
        }
        desktopView = null;
    }

    public final void scheduleModeSwitch(int targetMode, long delay) {
        if (handler == null) {
            return;
        }

        // Only RTC_MODE builds and inserts a view; the delayed success message at the end is sent
        // for every target mode.
        if (targetMode == VideoModeType.RTC_MODE) {
            removeDesktopView();
            if (controller != null) {
                desktopView = controller.createDesktopVideo();
            }

            ViewGroup vg = container;
            View dv = desktopView;
            if (vg != null && dv != null && vg.indexOfChild(dv) == -1) {
                int insertIndex = 0;
                int childCount = vg.getChildCount();

                if (childCount > 0) {
                    // The loop walks down from the top, so the last match wins and the view goes
                    // right after the lowest WhiteBoardView or MtVideoView. For children [A,
                    // WhiteBoardView, MtVideoView, B], the index ends at 2. With no match the view
                    // goes on top at childCount, and an empty container gives index 0.
                    for (int i = childCount - 1; i >= 0; i--) {
                        View child = vg.getChildAt(i);
                        if (child instanceof WhiteBoardView || child instanceof MtVideoView) {
                            insertIndex = i + 1;
                        }
                    }
                    if (insertIndex == 0) {
                        insertIndex = childCount;
                    }
                }

                vg.addView(dv, insertIndex);
                vg.setBackgroundColor(Color.BLACK);
            }
        }

        // 延迟通知视频模式切换完成
        handler.sendEmptyMessageDelayed(1, delay);
    }

    public final void release() {
        container = null;
        desktopView = null;
        controller = null;
        listener = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
