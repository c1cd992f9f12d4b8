/*
 * Receives chat messages from the socket, filters and completes them, and delivers them on the UI
 * thread to a single HtDispatchChatMessageListener; it also sends the user's own messages. The
 * socket listener feeds messageHandler, which parses each message, fills in missing avatars and
 * hands the ones that pass its filters to dispatchChat. sendMessage emits the message and handles
 * the acknowledgement. On success it delivers the confirmed message itself, because messageHandler
 * drops incoming copies from this user's xid. destroy unsubscribes and clears the listener, the
 * socket and the context reference.
 */
package com.zalrerex.sdk.presenter.live;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtDispatchChatMessageListener;
import com.zalrerex.sdk.module.ChatEntity;
import com.zalrerex.sdk.module.User;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.AvatarUtil;
import com.zalrerex.utils.HandlerUtil;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class ChatPresenterImpl {
    private static final String TAG       = ChatPresenterImpl.class.getName();
    private WeakReference<Context> contextRef;

    private SocketManager socketManager;
    HtDispatchChatMessageListener chatListener;

    private Gson gson = new Gson();

    /**
     * Kept as a field so that destroy can pass the same instance to off.
     */
    private Emitter.Listener messageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ChatPresenterImpl.this.messageHandler(args);
        }
    };

    /**
     * @param context 外部Context,此引用创建一弱引用
     *                防止外部类内存泄漏
     */
    public ChatPresenterImpl(Context context) {
        //使用ApplicationContext防止内存泄漏
        contextRef = new WeakReference<Context>(context.getApplicationContext());
        socketManager = SocketManager.getInstance();
        if (socketManager != null) {
            socketManager.on("chat:send", messageListener);
        }
    }

    public void setOnDispatchChatListener(HtDispatchChatMessageListener listener) {
        chatListener = listener;
    }
    public void destroy() {
        if (socketManager != null) {
            socketManager.off("chat:send", messageListener);
        }
        chatListener    = null;
        socketManager   = null;
        if (contextRef != null) {
            contextRef.clear();
            contextRef   = null;
        }
    }
    public void messageHandler(Object... args) {
        if (args == null || args.length == 0) {
            return;
        }
        // Drops, in order: messages without args, commands other than chat:send, entries that fail
        // to parse, messages sent from this client's xid, and messages whose enable flag is 0.
        for(int i = 0 ; i < args.length ; i++){
            JSONObject message = (JSONObject)args[i];
            String cmd = message.optString("cmd");
            JSONObject data = message.optJSONObject("args");
            if(data == null){
                continue;
            }
            if (cmd.equals("chat:send")) {
                ChatEntity chatEntity = parseChatEntity(data);
                if (chatEntity == null) {
                    continue;
                }

                // 过滤自己发送的消息
                if ((!TextUtils.isEmpty(MtConfig.xid) && MtConfig.xid.equals(String.valueOf(chatEntity.getXid())))) {
                    continue;
                }
                if(chatEntity.getEnable() == 0){
                    continue;
                }
                dispatchChat(chatEntity);
            }
        }
    }

    /**
     * 解析sdk消息
     */
    private ChatEntity parseChatEntity(JSONObject data) {
        if (data == null) {
            return null;
        }
        ChatEntity chatEntity;
        // A parse error is logged and turned into null, so one bad message does not stop the loop
        // in messageHandler.
        try {
            chatEntity  = ChatEntity.objectFromData(data);
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
        if (chatEntity == null) {
            return null;
        }

        fillAvatar(chatEntity);
        return chatEntity;
    }

    // 全员禁言
    public void allDisableSendMsg(JSONObject object) {

    }

    public void sendMessage(String msg) {
        sendMessage(msg,null);
    }
    /**
     * @param msg 消息内容
     */
    public void sendMessage(String msg,final Callback callback) {
        // Sends {"msg": msg}. Every outcome of the acknowledgement reaches the callback on the UI
        // thread. An exception thrown here while building or emitting instead calls failed on the
        // calling thread.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg", msg);
            socketManager.emit("chat:send", jsonObject, new Ack() {
                @Override
                public void call(final Object... args) {
                    if (args == null || args.length == 0) {
                        return;
                    }
                    JSONObject result = (JSONObject)args[0];
                    if(result == null){
                        HandlerUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.failed("消息发送失败");
                                }
                            }
                        });

                        return;
                    }
                    // A missing code counts as -1 and so as a failure. The server's msg is used as
                    // the error text, with a fixed default when it is absent.
                    if (result.optInt("code",-1) != 0) {
                        final String msg = result.optString("msg","发送失败");
                        HandlerUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.failed(msg);
                                }
                            }
                        });

                        return;
                    }
                    JSONObject data = result.optJSONObject("data");
                    final ChatEntity entity = parseChatEntity(data);
                    // On success the callback gets the raw ack object. If the data parses, the
                    // sent message goes straight to chatListener, bypassing dispatchChat's group
                    // check.
                    HandlerUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.success(args[0]);
                            }
                            if (entity != null && chatListener != null) {
                                chatListener.receiveChatMessage(entity);
                            }
                        }
                    });

                }
            });
        } catch (Throwable th) {
            th.printStackTrace();
            if (callback != null) {
                callback.failed(th.getMessage());
            }
        }
    }


    private static void fillAvatar(ChatEntity chatEntity) {
        if (chatEntity == null) {
            return;
        }
        String avatar = chatEntity.getAvatar();
        // An avatar supplied by the server is kept. Only an empty one is replaced with a path
        // built from the sender's fields and MtConfig's avatar host and default avatar.
        if (TextUtils.isEmpty(avatar)) {
            String path = AvatarUtil.getAvatarPath(chatEntity.getA(), chatEntity.getXid(), chatEntity.getRole(),
                    MtConfig.avatarHost, MtConfig.defaultAvatar);
            chatEntity.setAvatar(path);
        }
    }

    /**
     * Unlike messageHandler, this does not filter the list by xid or enable flag; each entry still
     * goes through dispatchChat's group check.
     */
    public void dispatchChatList(List<ChatEntity> chatList) {
        if (chatList == null) {
            return;
        }
        for (ChatEntity chatEntity : chatList) {
            fillAvatar(chatEntity);
            dispatchChat(chatEntity);
        }
    }

    private void dispatchChat(final ChatEntity entity) {
        if (chatListener == null || entity == null) {
            return;
        }
        User user = (MtConfig.roomInfoBean != null? MtConfig.roomInfoBean.getUser() : null);
        // Group filter: a message is dropped when the current user is known, its gid differs from
        // the user's, and its gid is not 0. For example, with a user gid of 2, a message with gid
        // 3 is dropped, while gid 2 or gid 0 passes.
        if (user != null && user.getGid() != entity.getGid() && entity.getGid() != 0) {
            return;
        }
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, because destroy may have cleared the listener
                // after the message was posted.
                if (chatListener != null) {
                    chatListener.receiveChatMessage(entity);
                }
            }
        });
    }
}
