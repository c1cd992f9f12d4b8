/*
 * Exposes a RtcController2 through the apply, invite, operator and media interfaces by forwarding
 * each call and its callback unchanged. Every method first checks the delegate. When the delegate
 * is null, the call returns without invoking the callback, so a caller waiting on it gets no
 * response.
 */
package com.zalrerex.sdk.rtc;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.interfaces.IInviteRespond;
import com.zalrerex.sdk.rtc.interfaces.IRtcOperator;
import com.zalrerex.sdk.rtc.interfaces.MultiMediable;

public class RtcOperatorProxy implements IInviteRespond, IRtcOperator<String>, MultiMediable<RtcUserEntity> {
    private RtcController2 delegate;

    public RtcOperatorProxy(RtcController2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public void apply(Callback<String> callback) {
        if(delegate == null) {
            return;
        }
        delegate.apply(callback);
    }

    @Override
    public void cancel(Callback<String> callback) {
        if(delegate == null) {
            return;
        }

        delegate.cancel(callback);
    }

    @Override
    public void down(Callback<RtcUserEntity> callback) {
        if(delegate == null) {
            return;
        }

        delegate.down(callback);
    }

    @Override
    public void closeVideo(Callback<RtcUserEntity> callback) {
        if(delegate == null) {
            return;
        }

        delegate.closeVideo(callback);
    }

    @Override
    public void openVideo(Callback<RtcUserEntity> callback) {
        if(delegate == null) {
            return;
        }

        delegate.openVideo(callback);
    }

    @Override
    public void openAudio(Callback<RtcUserEntity> callback) {
        if(delegate == null) {
            return;
        }

        delegate.openAudio(callback);
    }

    @Override
    public void closeAudio(Callback<RtcUserEntity> callback) {
        if(delegate == null) {
            return;
        }

        delegate.closeAudio(callback);
    }

    /**
     * The volume is forwarded as given, with no range check at this layer.
     */
    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        if(delegate == null) {
            return;
        }

        delegate.adjustPlaybackSignalVolume(volume);
    }

    public void swapVideo() {
        if(delegate == null) {
            return;
        }
        delegate.swapVideo();
    }

    @Override
    public void respondInvite(String type, Callback callback) {
        if(delegate == null) {
            return;
        }
        delegate.respondInvite(type, callback);
    }
}
