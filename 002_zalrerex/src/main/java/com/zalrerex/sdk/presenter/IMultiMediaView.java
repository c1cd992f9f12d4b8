/*
 * Contract for a live view with a multimedia panel: create its presenter, attach a container, stop
 * it and release it.
 */
package com.zalrerex.sdk.presenter;

import android.content.Context;
import android.view.ViewGroup;

/**
 * 带多媒体互动的直播视图
 */
public interface IMultiMediaView {
    void createMultiMediaPresenter(Context context);

    void addMultiMediaViewContainer(ViewGroup multiMediaViewContainer);

    void stopMultiMediaView();

    void releaseMultiMediaView();
}
