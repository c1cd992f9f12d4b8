/*
 * Applies draw power events to the local whiteboard, the presenter's user cache and an
 * OnWhiteboardPowerListener, in that order. drawEnabled remembers between events whether the local
 * user may draw.
 */
package com.zalrerex.sdk.rtc.whiteboard;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.presenter.WhiteboardPresenterImpl;
import com.zalrerex.sdk.rtc.RtcEventDispatcher;
import com.zalrerex.sdk.rtc.RtcPresenter;
import com.zalrerex.sdk.rtc.consts.DrawPowerStatus;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.interfaces.OnWhiteboardPowerListener;

/**
 * 画笔权限监听器包装
 * <p>
 * 根据画笔权限更新白板是否可画，并通知原始的画笔权限监听器。
 */
public final class WhiteboardDrawPowerListener implements RtcEventDispatcher.DrawPowerListener {

    private OnWhiteboardPowerListener powerListener;
    private RtcPresenter presenter;
    private WhiteboardPresenterImpl whiteboardPresenter;
    private boolean drawEnabled;

    public WhiteboardDrawPowerListener(RtcPresenter presenter, WhiteboardPresenterImpl whiteboardPresenter,
                                OnWhiteboardPowerListener powerListener) {
        this.presenter = presenter;
        this.whiteboardPresenter = whiteboardPresenter;
        this.powerListener = powerListener;
    }

    @Override
    public final void receiveDrawPower(int xid, int status, boolean ready) {
        if (ready) {
            // The int xid is compared as text with MtConfig.xid. An event for any other user, open
            // or close, clears local drawing if it was on.
            if (MtConfig.xid.equals(String.valueOf(xid))) {
                drawEnabled = (status == DrawPowerStatus.OPEN);
            } else if (drawEnabled) {
                drawEnabled = false;
            }
            if (whiteboardPresenter != null) {
                whiteboardPresenter.setIsDraw(drawEnabled);
            }

            if (presenter != null) {
                RtcUserEntity e = presenter.updateDrawPower(xid, status);
                if (e == null) {
                    // With no cached entity for the xid, the listener is not told, although the
                    // whiteboard has already been updated.
                    return;
                }
                if (powerListener != null) {
                    // Any status other than OPEN counts as disable.
                    if (status == DrawPowerStatus.OPEN) {
                        powerListener.onDrawEnable(e);
                    } else {
                        powerListener.onDrawDisable(e);
                    }
                }
            }

        } else if (whiteboardPresenter != null) {
            // When not ready, drawing is turned off without touching drawEnabled, so the next
            // ready event decides again.
            whiteboardPresenter.setIsDraw(false);
        }
    }
}
