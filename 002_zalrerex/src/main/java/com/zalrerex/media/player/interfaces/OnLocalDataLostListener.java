package com.zalrerex.media.player.interfaces;

/**
 * 离线播放时本地数据缺失回调, with the URL whose local file is missing.
 */
public interface OnLocalDataLostListener {
    void onLocalDataLost(String url);
}
