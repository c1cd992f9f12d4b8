/*
 * Watches global layouts to report soft-keyboard visibility changes, comparing the decor view's
 * height with the bottom of the visible window frame.
 */
package com.zalrerex.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * 软键盘显示/隐藏监听：窗口可见区域比根视图矮出四分之一以上时视为键盘显示
 */
public class KeyboardUtil {

    public interface OnKeyboardChangeListener {
        void onKeyboardChange(boolean isShown);
    }

    public static void setKeyboardListener(Window window, View view, final OnKeyboardChangeListener listener) {
        final View root = window.getDecorView();
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts false, so a first layout with the keyboard hidden reports nothing; only
            // changes reach the listener.
            private boolean shown = false;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                root.getWindowVisibleDisplayFrame(rect);
                int height = root.getHeight();
                // For example, a height of 2000 and a visible bottom of 1400 give 600 > 500, so
                // the keyboard counts as shown.
                boolean isShown = height - rect.bottom > height / 4;
                if (isShown != shown) {
                    shown = isShown;
                    listener.onKeyboardChange(isShown);
                }
            }
        });
    }
}
