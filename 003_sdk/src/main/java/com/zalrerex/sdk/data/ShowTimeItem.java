package com.zalrerex.sdk.data;

/**
 * 回放列表的一条数据(聊天、答疑、章节)，按显示时间分段和滚动
 */
public interface ShowTimeItem {
    /**
     * @return 显示时间(秒)，可带小数，如 "12" 或 "12.6"
     */
    String getShowTime();
}
