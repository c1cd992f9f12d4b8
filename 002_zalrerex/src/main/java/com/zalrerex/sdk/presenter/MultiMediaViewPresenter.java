/*
 * Receives interaction entities and keeps only the latest uniqid and status. It calls changeStatus
 * only when one of them differs from what it holds. stopMultiMediaView and release push the status
 * back to 0 through the same path, so the listener hears every change exactly once.
 */
package com.zalrerex.sdk.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zalrerex.sdk.event.ListenerManager;
import com.zalrerex.sdk.event.OnMultiMediaStatusChangeListener;
import com.zalrerex.sdk.module.InterActionEntity;

/**
 * 多媒体互动：记录当前互动（uniqid）及其状态，状态变化时通知 app 的
 * OnMultiMediaStatusChangeListener（ListenerManager 4118）。状态 0 表示已停止。
 */
public class MultiMediaViewPresenter implements IMultiMediaViewDispatcher {
    private static final int STATUS_STOP = 0;

    private ViewGroup multiMediaViewContainer;
    private String uniqid;
    private int status = STATUS_STOP;

    public MultiMediaViewPresenter(Context context) {
    }

    public void addMultiMediaViewContainer(ViewGroup multiMediaViewContainer) {
        this.multiMediaViewContainer = multiMediaViewContainer;
    }

    /**
     * 同一互动的同一状态只通知一次（初始化列表和 socket 可能重复下发）
     */
    @Override
    public void dispatchInterAction(InterActionEntity entity) {
        if (entity == null) {
            return;
        }
        // Example: (a, 1) after (a, 1) is ignored, while (b, 1) after (a, 1) still notifies with
        // status 1 because the uniqid differs.
        if (TextUtils.equals(uniqid, entity.getUniqid()) && status == entity.getStatus()) {
            return;
        }
        uniqid = entity.getUniqid();
        changeStatus(entity.getStatus());
    }

    /**
     * 停止正在进行的多媒体互动
     */
    public void stopMultiMediaView() {
        // A stop when already at 0 sends no second notification to the listener.
        if (status != STATUS_STOP) {
            changeStatus(STATUS_STOP);
        }
    }

    public void release() {
        // Stopping comes first so the listener receives 0 before the interaction state is cleared.
        stopMultiMediaView();
        uniqid = null;
        multiMediaViewContainer = null;
    }

    private void changeStatus(int status) {
        // Status is stored before the listener lookup, so duplicate filtering advances even when
        // no listener is registered.
        this.status = status;
        Object listener = ListenerManager.getInstance().getListener(4118);
        // The instanceof test also covers a missing listener, since null fails it.
        if (listener instanceof OnMultiMediaStatusChangeListener) {
            ((OnMultiMediaStatusChangeListener) listener).onMultiMediaStatusChange(status);
        }
    }
}
