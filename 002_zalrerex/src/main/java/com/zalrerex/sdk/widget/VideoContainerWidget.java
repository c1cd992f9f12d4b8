package com.zalrerex.sdk.widget;

import android.content.Context;
import android.view.ViewGroup;

/**
 * 直播视频容器. BaseLiveSdk keeps it next to PptContainerWidget; the video container shows no
 * status views, so it only holds the container.
 */
public class VideoContainerWidget {
    private final ViewGroup container;

    public VideoContainerWidget(Context context, ViewGroup container) {
        this.container = container;
    }
}
