/*
 * Shows at most one of two caller-supplied views, loading or load failed, on one container: a view
 * is added on first show and later only toggled between VISIBLE and GONE.
 */
package com.zalrerex.sdk;

import android.view.View;
import android.view.ViewGroup;

/**
 * 加载提示：在主容器上显示由 setLoadingView / setLoadFailView 设置的加载中、加载失败视图
 */
final class LoadingTip {
    private ViewGroup container;
    private View loadingView, loadFailView;

    LoadingTip(ViewGroup container) {
        this.container = container;
    }

    void setLoadingView(View view) {
        // The old view is taken out of its parent first, so a replaced view does not stay on
        // screen.
        remove(loadingView);
        loadingView = view;
    }

    void setLoadFailView(View view) {
        remove(loadFailView);
        loadFailView = view;
    }

    void onLoadStart() {
        hide(loadFailView);
        show(loadingView);
    }

    void onLoadSuccess() {
        hide(loadingView);
        hide(loadFailView);
    }

    void onLoadFail() {
        hide(loadingView);
        show(loadFailView);
    }

    void release() {
        remove(loadingView);
        remove(loadFailView);
        // With the container gone, later show calls return early.
        container = null;
    }

    private void show(View view) {
        if (view == null || container == null) return;
        // A view can have only one parent, so it is detached from any other parent before being
        // added; if it is already a child, only its visibility changes.
        if (view.getParent() != container) {
            remove(view);
            container.addView(view);
        }
        view.setVisibility(View.VISIBLE);
    }

    private static void hide(View view) {
        // GONE, so the hidden view takes no layout space.
        if (view != null) view.setVisibility(View.GONE);
    }

    private static void remove(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
