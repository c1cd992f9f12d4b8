/*
 * Keeps a fixed table of error codes and their Chinese descriptions, and forwards reported errors
 * to the single listener the app set in a static field.
 */
package com.zalrerex.sdk.event;

import android.util.SparseArray;

/**
 * SDK 错误上报：sendError 把错误码和描述交给 app 设置的 OnErrorListener；
 * contains 给出错误码对应的描述。
 */
public class ErrorEvent {

    private static final SparseArray<String> ERRORS = new SparseArray<>();

    static {
        ERRORS.put(10001, "映射本地文件失败");
        ERRORS.put(10002, "解析文件失败");
        ERRORS.put(10006, "请求失败");
        ERRORS.put(10007, "解析数据失败");
        ERRORS.put(10010, "rtc引擎为空");
    }

    private static OnErrorListener onErrorListener;

    public interface OnErrorListener {
        void onError(int code, String msg);
    }

    public static void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public static void sendError(int code, String msg) {
        // Copied to a local once, so a listener cleared by another thread between the check and
        // the call cannot be invoked as null.
        OnErrorListener listener = onErrorListener;
        if (listener != null) {
            listener.onError(code, msg);
        }
    }

    /**
     * 错误码对应的描述，未知的错误码返回 "未知错误:" + 错误码
     */
    public static String contains(int code) {
        String msg = ERRORS.get(code);
        // An unknown code such as 42 gives "未知错误:42".
        return msg != null ? msg : "未知错误:" + code;
    }
}
