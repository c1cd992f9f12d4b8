/*
 * Chat message model that Gson reads from JSON, with two factories. One parses a JSON string as it
 * stands; the other also copies enable from a nested chat object. The class is Serializable and,
 * as a ShowTimeItem, reports its time string as the show time. avatar, msg and enable can be
 * changed after parsing.
 */
package com.zalrerex.sdk.module;

import com.google.gson.Gson;
import com.zalrerex.sdk.data.ShowTimeItem;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 聊天消息("chat:send" 事件的 args、初始化 room.chatList 和点播聊天列表 list 的元素)
 */
public class ChatEntity implements ShowTimeItem, Serializable {
    private int xid;
    /** 1 表示有上传的头像(见 AvatarUtil) */
    private int a;
    private int gid;
    private String role;
    private String nickname;
    private String avatar;
    private String msg;
    private String time;
    /** 取自 chat.enable，0 为不显示 */
    private int enable;

    /**
     * 点播聊天列表元素
     */
    public static ChatEntity objectFromData(String str) {
        // Empty input gives null. enable stays 0 unless the JSON has a top-level enable field.
        return new Gson().fromJson(str, ChatEntity.class);
    }

    /**
     * 直播消息：enable 取自嵌套的 chat 对象，没有时为 0
     */
    public static ChatEntity objectFromData(JSONObject jsonObject) {
        // The object is turned back into a string so that both factories share one Gson mapping.
        ChatEntity entity = objectFromData(jsonObject.toString());
        if (entity != null) {
            JSONObject chat = jsonObject.optJSONObject("chat");
            // This overwrites any top-level enable that Gson filled in; optInt gives 0 when chat
            // has no enable, so {"chat":{}} yields 0.
            entity.enable = chat == null ? 0 : chat.optInt("enable");
        }
        return entity;
    }

    public int getXid() {
        return xid;
    }

    public int getA() {
        return a;
    }

    public int getGid() {
        return gid;
    }

    public String getRole() {
        return role;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * 显示时间(秒)，用于回放列表的分段与滚动
     */
    @Override
    public String getShowTime() {
        // Returns the same field as getTime.
        return time;
    }

    public String getTime() {
        return time;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }
}
