package com.zalrerex.sdk.event;

/**
 * 多媒体（混合直播）状态变化，保存在 ListenerManager 的 4118 键下
 */
public interface OnMultiMediaStatusChangeListener {
    void onMultiMediaStatusChange(int status);
}
