/*
 * Represents a question or reply parsed from org.json objects, taking instances from a shared pool
 * of up to 200 so that frequently parsed list items reuse objects. objectFromData overwrites every
 * field and recursively parses an optional answer array into nested entities; release hands an
 * instance back to the pool for the next parse.
 */
package com.zalrerex.sdk.module;

import android.support.v4.util.Pools;

import com.zalrerex.sdk.data.ShowTimeItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问答：提问或回复("question:*" 事件的 args、提问列表和点播答疑列表 list 的元素)
 */
public class QuestionEntity implements ShowTimeItem, Serializable {
    private String id;
    private int xid;
    /** 1 表示有上传的头像(见 AvatarUtil) */
    private int a;
    private String role;
    private String nickname;
    private String avatar;
    private String content;
    private String time;
    private boolean hasAnswer;
    /** 点播答疑中该问题的回复(answer 数组) */
    private List<QuestionEntity> answerList;

    /**
     * release 放回的实例由 objectFromData 复用
     */
    private static final Pools.SynchronizedPool<QuestionEntity> POOL = new Pools.SynchronizedPool<>(200);

    /**
     * 每个字段都重新赋值，复用的实例不带旧值；有 answer 数组时 hasAnswer 表示其中是否有回复
     */
    public static QuestionEntity objectFromData(JSONObject jsonObject) {
        QuestionEntity entity = POOL.acquire();
        // acquire returns null when the pool is empty, so a fresh instance is created then.
        if (entity == null) entity = new QuestionEntity();
        entity.id = jsonObject.optString("id");
        entity.xid = jsonObject.optInt("xid");
        entity.a = jsonObject.optInt("a");
        entity.role = jsonObject.optString("role");
        entity.nickname = jsonObject.optString("nickname");
        entity.avatar = jsonObject.optString("avatar");
        entity.content = jsonObject.optString("content");
        entity.time = jsonObject.optString("time");
        // Cleared before parsing, otherwise a pooled instance would keep a previous question's
        // replies when this JSON has no answer array.
        entity.answerList = null;
        entity.hasAnswer = false;
        JSONArray answer = jsonObject.optJSONArray("answer");
        if (answer != null) {
            entity.answerList = new ArrayList<>();
            for (int i = 0; i < answer.length(); i++) {
                JSONObject item = answer.optJSONObject(i);
                if (item != null) {
                    // Each reply goes through this same method, so replies also come from the pool
                    // and may carry their own answer arrays; null entries are skipped.
                    entity.answerList.add(objectFromData(item));
                }
            }
            // An empty array, or one holding only non-objects, gives an empty list with hasAnswer
            // false; one parsed reply gives true.
            entity.hasAnswer = entity.answerList.size() > 0;
        }
        return entity;
    }

    /**
     * 交还实例，调用后不能再使用
     */
    public void release() {
        // Once the pool holds 200 instances this one is not stored; releasing an instance already
        // in the pool throws IllegalStateException. Replies in answerList are separate pooled
        // objects and are not released by this call.
        POOL.release(this);
    }

    public String getId() {
        return id;
    }

    public int getXid() {
        return xid;
    }

    public int getA() {
        return a;
    }

    public String getRole() {
        return role;
    }

    public String getNickname() {
        return nickname;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * 显示时间(秒)，用于回放列表的分段与滚动
     */
    @Override
    public String getShowTime() {
        return time;
    }

    public boolean isHasAnswer() {
        return hasAnswer;
    }

    public void setHasAnswer(boolean hasAnswer) {
        this.hasAnswer = hasAnswer;
    }

    public List<QuestionEntity> getAnswerList() {
        return answerList;
    }
}
