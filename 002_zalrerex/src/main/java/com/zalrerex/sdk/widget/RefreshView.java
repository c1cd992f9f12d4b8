/*
 * Builds its whole layout in code. A full-size white FrameLayout holds a centred refresh button
 * and a close image in the top end corner. Both the button text and the close icon are looked up
 * by resource name through ResourceUtil. Each click goes to the one OnRefreshListener set later,
 * so clicks before a listener is set do nothing.
 */
package com.zalrerex.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrerex.media.player.util.ResourceUtil;

/**
 * 网络断开时盖在白板上的界面：中间的刷新按钮(onRefresh)和右上角的关闭按钮(onClose)
 */
public class RefreshView extends FrameLayout {
    private OnRefreshListener listener;

    public RefreshView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.WHITE);
        // 盖住下面的白板，点击不再传下去
        setClickable(true);

        Button refreshButton = new Button(context);
        // ResourceUtil looks the string's id up by name, and setText resolves that id to text.
        refreshButton.setText(ResourceUtil.getStringId(context, "refresh"));
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so a listener set after
                // construction still takes effect.
                if (listener != null) listener.onRefresh();
            }
        });
        addView(refreshButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ImageView closeView = new ImageView(context);
        closeView.setImageResource(ResourceUtil.getDrawableId(context, "ht_close"));
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClose();
            }
        });
        // Gravity.END follows layout direction, placing the close icon top-left in right-to-left
        // layouts. It is added after the button, so it is drawn above the button wherever they
        // overlap.
        addView(closeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Receives clicks from the two buttons: onRefresh from the centre button, onClose from the
     * corner icon.
     */
    public interface OnRefreshListener {
        void onRefresh();

        void onClose();
    }
}
