/*
 * Static handler for calls a web page makes by navigating to mtsdk URLs. handleUrl filters by
 * scheme and decodes the args query parameter as a JSON array. It passes the host name and that
 * array to call. call answers ack and localDataLost itself, and sends a single-object
 * dispatchMessage to the listener keyed by its cmd and then also to eventListener. Every other
 * known name maps to the IMtEventListener method of the same name. All listener state sits in
 * public static fields shared across the process.
 */
package com.zalrerex.sdk.presenter;

import android.content.Context;
import android.net.Uri;

import com.zalrerex.media.player.interfaces.OnLocalDataLostListener;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtMessageListener;
import com.zalrerex.sdk.event.IMtEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页(白板页)与 SDK 之间的桥。页面把调用写成地址 {@code mtsdk://<名称>?args=<JSON 数组，encodeURIComponent>}
 * 并跳转到它，MtWebView 的 shouldOverrideUrlLoading 把地址交给 handleUrl。名称即 IMtEventListener 的方法名
 * (onInit, goback, audioStart, dispatchMessage, call ...)，参数按位置取自 args；另有 ack [id, {code,msg,data}]
 * (SDK.emit 的应答) 和 localDataLost [url]。
 */
public class PresenterBridge {
    public static final String SCHEME = "mtsdk";

    public static IMtEventListener eventListener;
    public static OnLocalDataLostListener localDataLostListener;
    /** HtSdk.on(type, listener)：按消息 cmd 收 dispatchMessage 的消息 */
    public static Map<String, HtMessageListener> listeners = new HashMap<>();
    /** SDK.emit 发出时的 acks 编号 -> 回调，应答到达后移除 */
    public static Map<Integer, Callback> ackCallbacks = new HashMap<>();

    /**
     * @return true 表示这是页面对 SDK 的调用(已处理，不再加载)；其他地址返回 false，由 WebView 照常加载
     */
    public static boolean handleUrl(String url, Context context) {
        Uri uri = Uri.parse(url);
        if (!SCHEME.equals(uri.getScheme())) {
            return false;
        }
        String name = uri.getHost();
        String argsParam = uri.getQueryParameter("args");
        try {
            // A missing args parameter becomes an empty array, so every positional read falls back
            // to the opt defaults: 0, empty string or null.
            JSONArray args = new JSONArray(argsParam == null ? "[]" : argsParam);
            // A URL with no host gives the name "", which matches no case and is ignored.
            call(name == null ? "" : name, args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    private static void call(String name, JSONArray args) throws JSONException {
        if (name.equals("ack")) {
            // The callback is removed even when no result object follows, so such a reply discards
            // it without calling it.
            Callback callback = ackCallbacks.remove(args.optInt(0));
            JSONObject result = args.optJSONObject(1);
            if (callback != null && result != null) {
                // Example: ack [7, {"code":0}] calls success on callback 7; a missing code reads
                // as -1 and goes to failed with msg, or "" when msg is absent.
                if (result.optInt("code", -1) == 0) {
                    callback.success(result);
                } else {
                    callback.failed(result.optString("msg"));
                }
            }
            return;
        }
        if (name.equals("localDataLost")) {
            if (localDataLostListener != null) localDataLostListener.onLocalDataLost(args.optString(0));
            return;
        }
        // The cmd listener runs before eventListener gets the same message. If the single element
        // is not an object, getJSONObject throws, handleUrl catches it, and neither listener is
        // called.
        if (name.equals("dispatchMessage") && args.length() == 1) {
            JSONObject message = args.getJSONObject(0);
            HtMessageListener listener = listeners.get(message.optString("cmd"));
            if (listener != null) listener.receiveMessage(message);
        }
        // The static field is read once, so the null check and the dispatch below use the same
        // listener.
        IMtEventListener l = eventListener;
        if (l == null) {
            return;
        }
        switch (name) {
            case "onInit": l.onInit(args.optJSONObject(0)); break;
            case "onInitFail": l.onInitFail(args.optString(0)); break;
            case "onFullScreen": l.onFullScreen(); break;
            case "onRestorScreen": l.onRestorScreen(); break;
            case "goback": l.goback(); break;
            case "mediaStop": l.mediaStop(); break;
            case "cameraStop": l.cameraStop(); break;
            case "cameraStart": l.cameraStart(args.optString(0), args.optString(1)); break;
            case "cameraShow": l.cameraShow(); break;
            case "cameraHide": l.cameraHide(); break;
            case "audioStop": l.audioStop(); break;
            case "audioStart": l.audioStart(args.optString(0), args.optString(1)); break;
            case "play": l.play(); break;
            case "pause": l.pause(); break;
            // optInt truncates a fractional seek value, so 12.7 arrives as 12.
            case "seekTo": l.seekTo(args.optInt(0)); break;
            case "config":
                // Twelve positional values: ints at 0–5 and 11, strings at 6–10; any missing one
                // arrives as 0 or "".
                l.config(args.optInt(0), args.optInt(1), args.optInt(2), args.optInt(3), args.optInt(4),
                        args.optInt(5), args.optString(6), args.optString(7), args.optString(8),
                        args.optString(9), args.optString(10), args.optInt(11));
                break;
            case "startShareDesktop": l.startShareDesktop(args.optString(0)); break;
            case "stopShareDesktop": l.stopShareDesktop(); break;
            case "dispatchMessage":
                // Both dispatchMessage shapes exist: a single message object, or a name followed
                // by any JSON value.
                if (args.length() == 1) {
                    l.dispatchMessage(args.getJSONObject(0));
                } else {
                    l.dispatchMessage(args.optString(0), args.opt(1));
                }
                break;
            case "call": l.call(args.optString(0), args.optJSONObject(1)); break;
            // Unknown names are ignored, yet handleUrl still reports the URL as handled.
            default: break;
        }
    }
}
