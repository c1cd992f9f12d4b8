package com.zalrerex.sdk.rtc.interfaces;

import com.zalrerex.sdk.event.Callback;

/**
 * 响应上麦邀请
 */
public interface IInviteRespond {
    /**
     * @param type     响应类型
     * @param callback 操作结果回调
     */
    void respondInvite(String type, Callback callback);
}
