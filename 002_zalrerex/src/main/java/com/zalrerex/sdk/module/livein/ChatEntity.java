/*
 * Turns a chat message JSONObject into a ChatEntity taken from a shared pool of up to 100 recycled
 * instances. onExplainChatMessage takes a pooled object or makes a new one, then overwrites its
 * fields from the JSON, decoding msg and nickname as UTF-8 through ResourceUtil. Callers hand the
 * object back with release once they stop using it, after which a later parse may reuse and
 * overwrite it. getShowTime exposes the parsed "starttime" value for display.
 */
package com.zalrerex.sdk.module.livein;

import android.support.v4.util.Pools;

import com.zalrerex.media.player.util.ResourceUtil;
import com.zalrerex.sdk.data.ShowTimeItem;
import com.zalrerex.sdk.module.HtBaseMessageEntity;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * 聊天消息
 */
public class ChatEntity extends HtBaseMessageEntity implements ShowTimeItem, Serializable {
    private static final long serialVersionUID = 4708230579065810965L;
    private int xid;
    private String nickname;
    private String msg;
    private String time;
    private String role;
    private String uid;
    private int gender;
    private int enable = 0;//取自 chat.enable
    private String avatar;

    /**
     * SynchronizedPool makes acquire and release thread safe; release returns false and drops the
     * object when 100 instances are already held.
     */
    private static Pools.SynchronizedPool<ChatEntity> chatPool = new Pools.SynchronizedPool<>(100);

    public static ChatEntity onExplainChatMessage(JSONObject jsonObject) {
        ChatEntity chatEntity = chatPool.acquire();
        if (chatEntity == null) chatEntity = new ChatEntity();

        // A reused instance returned here still carries the field values from its last parse,
        // since nothing is cleared before this check.
        if (jsonObject == null) {
            return chatEntity;
        }

        // Missing keys become "" for strings and 0 for ints through optString and optInt. If
        // decoding msg or nickname throws UnsupportedEncodingException, the fields after it keep
        // their earlier values and the object is still returned.
        try {
            chatEntity.setXid(jsonObject.optInt("xid"));
            chatEntity.setMsg(ResourceUtil.decodeMessage(jsonObject.optString("msg"), "utf-8"));
            chatEntity.setNickname(ResourceUtil.decodeMessage(jsonObject.optString("nickname"), "utf-8"));
            chatEntity.setRole(jsonObject.optString("role"));
            chatEntity.setUid(jsonObject.optString("uid"));
            chatEntity.setGender(jsonObject.optInt("gender"));
            JSONObject chatObj = jsonObject.optJSONObject("chat");
            // enable comes from the nested "chat" object; when that object is absent the value is
            // set to 0 so a recycled entity does not keep an older flag.
            if (null != chatObj) chatEntity.setEnable(chatObj.optInt("enable"));
            else chatEntity.setEnable(0);
            chatEntity.setAvatar(jsonObject.optString("avatar"));
            chatEntity.setTime(jsonObject.optString("starttime"));
        } catch (UnsupportedEncodingException e) {
        }

        return chatEntity;
    }

    /**
     * After this call the instance belongs to the pool; the Pools implementation throws
     * IllegalStateException if the same object is released again while still pooled.
     */
    @Override
    public void release() {
        chatPool.release(this);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }


    @Override
    public String getRole() {
        return role;
    }

    @Override
    public void setRole(String role) {
        this.role = role;
    }

    public int getXid() {
        return xid;
    }

    public void setXid(int xid) {
        this.xid = xid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }


    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }


    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Same value as getTime, the "starttime" string from the JSON.
     */
    @Override
    public String getShowTime() {
        return time;
    }

    /**
     * Builds a quote-delimited text of xid, nickname, msg and time only; the values are inserted
     * as they are, without escaping.
     */
    @Override
    public String toString() {
        return "{" +
                "'xid': " + getXid() +
                " , 'nickname':'" + getNickname() +
                "' , 'msg': '" + getMsg() +
                "' , 'time':'" + getTime() +
                '\'' +
                '}';
    }
}
