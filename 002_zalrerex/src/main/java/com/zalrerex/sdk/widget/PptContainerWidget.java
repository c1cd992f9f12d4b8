package com.zalrerex.sdk.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 直播状态页: the app's wait and over views, shown over the main (whiteboard) container. "wait"
 * shows the wait view, "stop" the over view, any other status ("start") hides both. A view that was
 * never set is not shown.
 */
public class PptContainerWidget {
    private final ViewGroup container;
    private View waitView;
    private View overView;
    private String status;

    public PptContainerWidget(Context context, ViewGroup container) {
        this.container = container;
    }

    public void setWaitView(View view) {
        remove(waitView);
        waitView = view;
        showLiveStatus(status);
    }

    public void setOverView(View view) {
        remove(overView);
        overView = view;
        showLiveStatus(status);
    }

    public void showLiveStatus(String action) {
        status = action;
        show(waitView, "wait".equals(action));
        show(overView, "stop".equals(action));
    }

    public void release() {
        remove(waitView);
        remove(overView);
        waitView = null;
        overView = null;
    }

    private void show(View view, boolean visible) {
        if (view == null || container == null) return;
        if (!visible) {
            view.setVisibility(View.GONE);
            return;
        }
        if (view.getParent() == null) {
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    private static void remove(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
