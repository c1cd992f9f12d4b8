/*
 * Gson fills the profile from its JSON text. Keys missing from the text leave fps, w and h at 0. A
 * missing aspectRatio object leaves getAspectRatio returning null, so callers must check it.
 */
package com.zalrerex.sdk.rtc.entity;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * rtc视频质量（初始化 usercamera.rtcVideoProfile，JSON 字符串：{"fps":15,"aspectRatio":{"w":320,"h":240}}）
 */
public class VideoProfile {
    private int fps;
    private AspectRatio aspectRatio;

    /**
     * 空字符串返回 null，此时使用引擎默认视频参数
     */
    public static VideoProfile parseData(String data) {
        // Both null and empty text return null.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        return new Gson().fromJson(data, VideoProfile.class);
    }

    public int getFps() {
        return fps;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    /**
     * 视频宽高
     */
    public static class AspectRatio {
        private int w;
        private int h;

        public int getW() {
            return w;
        }

        public int getH() {
            return h;
        }
    }
}
