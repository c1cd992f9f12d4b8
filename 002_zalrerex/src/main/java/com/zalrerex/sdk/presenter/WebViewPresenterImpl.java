/*
 * Wraps one MtWebView so a presenter can place it in a container, drive the page inside it and
 * tear it down. initWebView creates the view full-size, setPPTContainer inserts it into a
 * container, and release detaches and destroys it and nulls the field. Most other methods forward
 * to the matching MtWebView call and quietly do nothing while the view is null, that is before
 * initWebView or after release. The expected order is the constructor, initWebView,
 * setPPTContainer, then listeners and commands, and finally release.
 */
package com.zalrerex.sdk.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zalrerex.media.player.interfaces.OnLocalDataLostListener;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtMessageListener;
import com.zalrerex.sdk.event.IMtEventListener;
import com.zalrerex.sdk.widget.MtWebView;

import org.json.JSONObject;

public class WebViewPresenterImpl {
    /**
     * Kept so that removeFromContainer and release can later detach the view from the same parent.
     */
    private ViewGroup container;
    private Context context;
    /**
     * Stays null until initWebView and again after release; the null guards below rely on this.
     */
    private MtWebView webView;

    public WebViewPresenterImpl(Context context) {
        this.context = context;
    }

    /**
     * Requires initWebView to have run first, because the field is added as it is. Index 0 puts
     * the board beneath any children the container already holds.
     */
    public void setPPTContainer(ViewGroup container) {
        this.container = container;
        container.addView(webView, 0);
    }

    /**
     * Detaches without destroying, so the same view can be added again; release both detaches and
     * destroys.
     */
    public void removeFromContainer() {
        if (container == null || webView == null) {
            return;
        }
        container.removeView(webView);
    }

    public void initWebView() {
        webView = new MtWebView(context);
        // Focusable in touch mode lets the following requestFocus succeed even when the device is
        // in touch mode.
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        // MATCH_PARENT makes the view fill whichever container it is added to later.
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (MtConfig.getInstance().playType == HtConfig.TYPE_PLAYBACK && MtConfig.getInstance().mode == 2) {
        }
    }

    /**
     * Valid only between initWebView and release, since there is no null check here or in
     * showView.
     */
    public void hideView() {
        webView.setVisibility(View.INVISIBLE);
    }

    public void showView() {
        webView.setVisibility(View.VISIBLE);
    }

    public void setMtEventListener(IMtEventListener eventListener) {
        if (webView == null) {
            return;
        }
        webView.setMtEventListener(eventListener);
    }

    public void setOnLocalDataLostListener(OnLocalDataLostListener listener) {
        if (webView == null) {
            return;
        }
        webView.setOnLocalDataLostListener(listener);
    }

    public void setOnKeyListener(View.OnKeyListener listener) {
        if (webView == null) {
            return;
        }
        webView.setOnKeyListener(listener);
    }

    public void loadMainBoard(String url) {
        if (webView == null) {
            return;
        }
        webView.loadMainBoard(url);
    }

    public void resetWebView() {
    }

    /**
     * Destroying the MtWebView drops its listeners and the inner WebView, and nulling the field
     * turns every guarded method into a no-op.
     */
    public void release() {
        if (container != null) {
            container.removeView(webView);
        }

        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    public void reload() {
    }

    public void playbackSeek(long ts) {
        if (webView == null) {
            return;
        }
        webView.playbackSeek(ts);
    }

    public void webviewClear() {
        if (webView == null) {
            return;
        }
        webView.clear();
    }

    /**
     * MtWebView's requestLayout override also resizes the inner WebView according to the
     * configured mode.
     */
    public void webViewGetFocus() {
        if (webView == null) {
            return;
        }
        webView.requestFocus();
        webView.requestLayout();
    }

    /**
     * Sends a JavaScript pause to the page; ts is accepted but MtWebView does not use it for
     * pausing.
     */
    public void pauseWebView(long ts) {
        if (webView == null) {
            return;
        }
        webView.pauseCameraPlay(ts);
    }

    /**
     * Resuming is done by seeking the page to ts.
     */
    public void resumeWebView(long ts) {
        if (webView == null) {
            return;
        }
        webView.resumeCameraPlay(ts);
    }

    public void stopPoll() {
        if (webView == null) {
            return;
        }
        webView.stopPollPlayTime();
    }

    public void startPoll() {
        if (webView == null) {
            return;
        }
        webView.startPollPlayTime();
    }

    /**
     * Position is in milliseconds; MtWebView stores it as seconds (2500 becomes 2.5) for the page
     * to read through getPlayDuration.
     */
    public void updatePlayPosition(int position) {

        if (webView == null) {
            return;
        }
        webView.setPlayDuration(position);
    }

    /**
     * 设置监听器
     */
    public void on(String type, HtMessageListener listener) {
        // One listener per type: registering the same type again replaces the earlier listener in
        // both the view's map and PresenterBridge's map.
        if (webView == null) {
            return;
        }
        webView.on(type, listener);
    }

    public void off(String type) {
        if (webView == null) {
            return;
        }
        webView.off(type);
    }

    /**
     * 发送信息
     */
    public void emit(final String type, final String to, final String msg, Callback callback) {
        // MtWebView ignores type here and always sends a group chat command to the to id.
        if (webView == null) {
            return;
        }
        webView.emit(type, to, msg, callback);
    }

    /**
     * Here type becomes the command name of the message.
     */
    public void emit(final String type, final String msg, final Callback callback) {
        if (webView == null) {
            return;
        }
        webView.emit(type, msg, callback);
    }


    /**
     * Sends the JSON as given; a non-null callback adds an ack id to it.
     */
    public void emit(JSONObject jsonObj, Callback callback) {
        if (webView == null) {
            return;
        }
        webView.emit(jsonObj, callback);
    }

    public void sendVote(String vid, String ops, Callback callback) {
        if (webView == null) {
            return;
        }
        webView.sendVote(vid, ops, callback);
    }

    public void getVote(String vid, Callback callback) {
        if (webView == null) {
            return;
        }
        webView.getVote(vid, callback);
    }

    public void getOperators() {

        if (webView == null) {
            return;
        }
        webView.getOperators();
    }

    public void setOperator(String operator) {

        if (webView == null) {
            return;
        }
        webView.setOperator(operator);
    }

    /**
     * Throttled inside MtWebView to one send per 3 seconds; calls within that window are dropped.
     */
    public void sendFlower() {

        if (webView == null) {
            return;
        }
        webView.sendFlower();
    }

    /**
     * Raising the view within its parent makes it the topmost child, so it gets touches first.
     */
    public void setWebviewTouchable() {
        if (webView == null) {
            return;
        }

        webView.bringToFront();
    }

    public void syncTime() {
        if (webView == null) {
            return;
        }
        webView.syncTime();
    }
}
