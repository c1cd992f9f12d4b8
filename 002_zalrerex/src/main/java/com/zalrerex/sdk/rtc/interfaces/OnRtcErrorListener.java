package com.zalrerex.sdk.rtc.interfaces;

/**
 * rtc错误回调
 */
public interface OnRtcErrorListener {
    /**
     * @param code 错误码
     * @param msg  错误信息
     */
    void onError(int code, String msg);
}
