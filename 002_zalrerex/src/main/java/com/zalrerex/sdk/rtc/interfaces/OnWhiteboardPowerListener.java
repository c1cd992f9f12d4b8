package com.zalrerex.sdk.rtc.interfaces;

import com.zalrerex.sdk.rtc.entity.RtcUserEntity;

/**
 * Reports drawing permission changes on the whiteboard, each carrying the affected user.
 */
public interface OnWhiteboardPowerListener {
    /**
     * 可以在白板上画图
     *
     * @param enabledUser 被赋予权限的用户信息
     */
    void onDrawEnable(RtcUserEntity enabledUser);

    /**
     * 禁止在白板上画图
     *
     * @param disabledUser 被禁止权限的用户信息
     */
    void onDrawDisable(RtcUserEntity disabledUser);
}
