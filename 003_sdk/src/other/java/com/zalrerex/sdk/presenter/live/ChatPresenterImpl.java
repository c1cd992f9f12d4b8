/*
 * Receives "chat:send" socket messages, turns them into ChatEntity objects with an avatar filled
 * in, and passes messages from other users to the chat listener on the UI thread. sendMessage
 * emits "chat:send" with the text. On a successful ack, it reports to the Callback and also feeds
 * the entity returned by the server to the same chat listener, so the sender's own message reaches
 * the listener through the ack rather than the broadcast. The constructor subscribes a field-held
 * Emitter.Listener, and destroy unsubscribes that same instance.
 */
package com.zalrerex.sdk.presenter.live;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrerex.media.player.util.AvatarUtils;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtDispatchChatMessageListener;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.module.ChatEntity;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.ThreadUtils;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

public class ChatPresenterImpl {
    HtDispatchChatMessageListener chatListener;
    private java.lang.ref.SoftReference<Context> contextRef;
    private SocketManager socketManager;
    /**
     * Kept in a field so that the identical instance is passed to both on and off.
     */
    private Emitter.Listener messageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            messageHandler(args);
        }
    };

    static {
        ChatPresenterImpl.class.getName();
    }

    public ChatPresenterImpl(Context context) {
        new Gson();
        // Only the application context is stored, not the context passed in.
        contextRef = new SoftReference<>(context.getApplicationContext());
        socketManager = SocketManager.getInstance();
        if (socketManager != null) {
            socketManager.on("chat:send", messageListener);
        }
    }

    public void setOnDispatchChatListener(HtDispatchChatMessageListener chatListener) {
        this.chatListener = chatListener;
    }

    public void destroy() {
        if (socketManager != null) {
            socketManager.off("chat:send", messageListener);
        }
        chatListener = null;
        socketManager = null;
        if (contextRef != null) {
            contextRef.clear();
            contextRef = null;
        }
    }

    /**
     * 消息描述消息结构体及内容，
     *
     * @param args
     */
    public void messageHandler(Object... args) {
        if (args == null || args.length == 0) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            JSONObject data = (JSONObject) args[i];
            final String cmd = data.optString("cmd");
            // Elements without an "args" object are skipped, and the remaining elements are still
            // processed.
            final JSONObject jsonArgs = data.optJSONObject("args");

            if(jsonArgs == null) {
                continue;
            }

            if (cmd.equals("chat:send")) {
                ZalreRexLogger.d("接收聊天内容:"+jsonArgs.toString());
                final ChatEntity chatEntity = parseChatEntity(jsonArgs);
                if (chatEntity == null){
                    continue;
                }
                //不是自己发送的才处理
                if (TextUtils.isEmpty(MtConfig.xid) || !MtConfig.xid.equals(String.valueOf(chatEntity.getXid()))) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chatListener != null) {
                                ZalreRexLogger.d("HtDispatchChatMessageListener.receiveChatMessage()");
                                chatListener.receiveChatMessage(chatEntity);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 解析出ChatEntity
     *
     * @param args 内容
     * @return
     */
    final ChatEntity parseChatEntity(JSONObject args) {
        // Returns null for null input or when parsing throws; the exception is logged. A missing
        // avatar is built by AvatarUtils from the entity's fields together with
        // MtConfig.avatarHost and defaultAvatar.
        ChatEntity chatEntity = null;
        if (args == null) {
            return null;
        }
        try {
            chatEntity = ChatEntity.objectFromData(args);
        } catch (Exception e) {
            ZalreRexLogger.e(null, e);
            e.printStackTrace();
            return null;
        }
        if (chatEntity == null) {
            return null;
        }
        if (chatEntity != null && TextUtils.isEmpty(chatEntity.getAvatar())) {
            chatEntity.setAvatar(AvatarUtils.getAvatarUrl(chatEntity.getA(), chatEntity.getXid(), chatEntity.getRole(), MtConfig.avatarHost, MtConfig.defaultAvatar));
        }
        return chatEntity;
    }

    /**
     * 当前课程聊天禁用
     *
     * @param args disable参数
     */
    public void allDisableSendMsg(JSONObject args) {
    }

    /**
     * 发送聊天信息
     *
     * @param text 内容
     */
    public void sendMessage(String text) {
        sendMessage(text, null);
    }

    public void sendMessage(final String text, final Callback callback) {
        final JSONObject args = new JSONObject();
        try {
            args.put("msg", text);
            // If socketManager is null, for example after destroy, emit throws
            // NullPointerException. The catch below then reports it through callback.failed.
            socketManager.emit("chat:send", args, new Ack() {
                @Override
                public void call(Object... args) {
                    // An empty ack returns without calling the callback at all.
                    if (args == null || args.length == 0) {
                        return;
                    }
                    final JSONObject object = (JSONObject) args[0];
                    if (object == null) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.failed("发送失败");
                                }
                            }
                        });
                        return;
                    }
                    // A missing code defaults to -1 and counts as failure. For example, an ack of
                    // {"msg":"x"} calls failed("x"), while {"code":0,"data":{...}} succeeds.
                    final int code = object.optInt("code", -1);
                    if (code != 0) {
                        final String message = object.optString("msg", "发送失败");
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.failed(message);
                                }
                            }
                        });
                        return;
                    }

                    ZalreRexLogger.d("sendMessage.call:" + object.toString());

                    JSONObject data = object.optJSONObject("data");
                    final ChatEntity entity = parseChatEntity(data);

                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                // Here args is the ack's own varargs, which shadow the outer
                                // JSONObject, so success receives the whole ack object.
                                callback.success(args[0]);
                            }

                            // This is the path by which the user's own message reaches the chat
                            // listener, since messageHandler filters out the user's own xid.
                            if(entity != null && chatListener != null) {
                                chatListener.receiveChatMessage(entity);
                            }
                        }
                    });
                }
            });
        } catch (Throwable e) {
            // The catch covers JSONException from put and errors thrown by emit. In this case
            // failed is called on the caller's thread, not the UI thread.
            e.printStackTrace();
            if (callback != null) {
                callback.failed(e.getMessage());
            }
        }
    }
}
