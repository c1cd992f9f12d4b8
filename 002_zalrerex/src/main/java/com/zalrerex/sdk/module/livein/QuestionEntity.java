/*
 * Parses a question JSONObject into a QuestionEntity taken from a pool of up to 200 recycled
 * instances, which release returns to the pool. onExplainQuestion clears the display time and the
 * answered flag, then fills in content, the user fields and time. It takes the question id from
 * replyId or qid and defaults sn to "-1". getShowTime prefers a separately set question time over
 * the parsed time, and compareTo orders entities by their time string.
 */
package com.zalrerex.sdk.module.livein;

import android.support.annotation.NonNull;
import android.support.v4.util.Pools;
import android.text.TextUtils;

import com.zalrerex.media.player.util.ResourceUtil;
import com.zalrerex.sdk.config.HtConfig;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.data.ShowTimeItem;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用-问题实体
 */
public class QuestionEntity implements ShowTimeItem, Serializable, Comparable<QuestionEntity> {
    private static final long serialVersionUID = 7017587045775014162L;

    private String qid;
    private String sn;
    private String role;//用户角色
    private int xid;//用户id
    private String uid;//用户uid
    private String content;//问题内容
    private String time;//发布时间
    private String nickname;//用户昵称
    private String showTime;
    private boolean hasAnswer = false;

    private static Pools.SynchronizedPool<QuestionEntity> questionEntitySynchronizedPool = new Pools.SynchronizedPool<>(200);

    public QuestionEntity(){

    }

    public static QuestionEntity onExplainQuestion(JSONObject jsonObject) {
        QuestionEntity questionEntity = questionEntitySynchronizedPool.acquire();
        if (questionEntity == null) questionEntity = new QuestionEntity();
        // These two are cleared before the null check, so even an empty result does not carry them
        // over from a previous use; the other fields are not reset and keep their old values on
        // null input.
        questionEntity.setQuestionTime(null);
        questionEntity.setHasAnswer(false);


        if (jsonObject == null) {
            return questionEntity;
        }

        try {
            // getString throws JSONException when "content" is absent; the exception is caught
            // below, so the remaining fields are left unset for this call and the object is still
            // returned.
            questionEntity.setContent(ResourceUtil.decodeMessage(jsonObject.getString("content"), "utf-8"));
            questionEntity.setRole(jsonObject.optString("role"));
            questionEntity.setXid(jsonObject.optInt("xid"));
            questionEntity.setUid(jsonObject.optString("uid"));
            // The time key depends on the global play mode: "time" when playType equals
            // HtConfig.TYPE_LIVE, and "startTime" otherwise.
            questionEntity.setTime(MtConfig.getInstance().playType == HtConfig.TYPE_LIVE ? jsonObject.optString("time") : jsonObject.optString("startTime"));
            questionEntity.setNickname(ResourceUtil.decodeMessage(jsonObject.optString("nickname"), "utf-8"));

            // A positive numeric replyId wins over qid. For example, replyId "12" gives qid "12",
            // while "0", "-3" or an empty value fall back to the "qid" key. Integer.valueOf throws
            // NumberFormatException for non-numeric text, and it is not caught here.
            String replyId = jsonObject.optString("replyId");
            if (!TextUtils.isEmpty(replyId)) {
                int replyIdNumber = Integer.valueOf(replyId);
                if (replyIdNumber > 0) {
                    questionEntity.setQid(replyId);
                } else {
                    questionEntity.setQid(jsonObject.optString("qid"));
                }
            } else {
                questionEntity.setQid(jsonObject.optString("qid"));
            }
            // An empty or missing sn is stored as "-1".
            String sn = jsonObject.optString("sn");
            if (!TextUtils.isEmpty(sn)) {
                questionEntity.setSn(sn);
            } else {
                questionEntity.setSn("-1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
        }
        return questionEntity;
    }

    public void release() {
        questionEntitySynchronizedPool.release(this);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return this.time;
    }

    /**
     * Falls back to time when no question time was set through setQuestionTime, which
     * onExplainQuestion clears to null.
     */
    @Override
    public String getShowTime() {
        if (TextUtils.isEmpty(showTime))
            return this.time;
        return showTime;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setQuestionTime(String time) {
        this.showTime = time;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getXid() {
        return xid;
    }

    public void setXid(int xid) {
        this.xid = xid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isHasAnswer() {
        return hasAnswer;
    }

    public void setHasAnswer(boolean hasAnswer) {
        this.hasAnswer = hasAnswer;
    }

    /**
     * Plain String comparison of time, so "9:00" sorts after "10:00"; a null time on this entity
     * throws NullPointerException.
     */
    @Override
    public int compareTo(@NonNull QuestionEntity another) {
        return this.time.compareTo(another.getTime());
    }
}
