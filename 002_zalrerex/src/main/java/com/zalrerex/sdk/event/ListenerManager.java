package com.zalrerex.sdk.event;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * 全局监听器表：按整数键保存 app 设置的监听器，SDK 内部按同一个键取出。
 * 键：4096 播放器缓冲状态，4097 广播，4099 RTC 错误，4100 RTC 媒体状态，4101 白板权限，
 * 4103 奖励，4104 直播时长，4112 RTC 状态，4114 RTC 成员，4116 视频变化，4118 多媒体状态，
 * 12289 白板页框。HtSdk.release() 时全部清除。
 */
public class ListenerManager {

    private static volatile ListenerManager instance;

    private final Map<Integer, Object> listeners = new ConcurrentHashMap<>();

    private ListenerManager() {
    }

    public static ListenerManager getInstance() {
        if (instance == null) {
            synchronized (ListenerManager.class) {
                if (instance == null) {
                    instance = new ListenerManager();
                }
            }
        }
        return instance;
    }

    /**
     * 设置监听器；传入 null 时移除该键
     */
    public void setListener(int key, Object listener) {
        if (listener == null) {
            listeners.remove(key);
        } else {
            listeners.put(key, listener);
        }
    }

    public Object getListener(int key) {
        return listeners.get(key);
    }

    public boolean isContainsListener(int key) {
        return listeners.containsKey(key);
    }

    public void release() {
        listeners.clear();
    }
}
