/*
 * One selectable network route: a display name, a selected flag, and the StreamBean from which its
 * playback address is built.
 */
package com.zalrerex.sdk.module;

import com.zalrerex.sdk.model.bean.StreamBean;

/**
 * 一条可选的网络线路
 */
public class CDNItem {
    private String sourceName;
    private boolean isSelected;
    /** 该线路的视频流 */
    private StreamBean stream;

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Null when the route's JSON carries no stream.
     */
    public StreamBean getStream() {
        return stream;
    }
}
