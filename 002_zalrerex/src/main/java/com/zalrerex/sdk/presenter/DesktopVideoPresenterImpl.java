package com.zalrerex.sdk.presenter;

import android.content.Context;

/**
 * 回放视频presenter of the web-view room (BasicSdk, play types other than live). A recorded class
 * is one video, so a desktop share is played on the one player, in the video container, instead of
 * on a second desktop player.
 */
public class DesktopVideoPresenterImpl extends VideoViewPresenterImpl {

    public DesktopVideoPresenterImpl(Context context) {
        super(context);
    }

    @Override
    public void startShareDesktop(String pullUrl) {
        startVideo(pullUrl);
    }

    @Override
    public void stopShareDesktop() {
        stopVideo();
    }
}
