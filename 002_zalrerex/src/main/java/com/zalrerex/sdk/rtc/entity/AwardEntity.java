/*
 * Serializable data object for a smart gift message, filled from JSON by Gson through
 * objectFromData.
 */
package com.zalrerex.sdk.rtc.entity;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 智能赠送
 */

public class AwardEntity implements Serializable {
    /**
     * Declared explicitly, so serialized instances stay readable after compatible field changes
     * instead of failing on a recomputed id.
     */
    private static final long serialVersionUID = -2769228717159279496L;

    /**
     * A plain Gson instance reads each field from the JSON key of the same name; a missing key
     * leaves 0 for ints and null for strings.
     */
    private int roomid;
    private int sendXid;
    private int toXid;
    private int goodsId;
    private int amount;
    private String toUid;
    private String toNick;
    private String liveid;
    private int score;
    private int amountTotal;
    private int scoreTotal;
    private String goodsName;

    public int getRoomid() {
        return roomid;
    }

    public void setRoomid(int roomid) {
        this.roomid = roomid;
    }

    public int getSendXid() {
        return sendXid;
    }

    public void setSendXid(int sendXid) {
        this.sendXid = sendXid;
    }

    public int getToXid() {
        return toXid;
    }

    public void setToXid(int toXid) {
        this.toXid = toXid;
    }

    public int getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId = goodsId;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getToUid() {
        return toUid;
    }

    public void setToUid(String toUid) {
        this.toUid = toUid;
    }

    public String getToNick() {
        return toNick;
    }

    public void setToNick(String toNick) {
        this.toNick = toNick;
    }

    public String getLiveid() {
        return liveid;
    }

    public void setLiveid(String liveid) {
        this.liveid = liveid;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getAmountTotal() {
        return amountTotal;
    }

    public void setAmountTotal(int amountTotal) {
        this.amountTotal = amountTotal;
    }

    public int getScoreTotal() {
        return scoreTotal;
    }

    public void setScoreTotal(int scoreTotal) {
        this.scoreTotal = scoreTotal;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    /**
     * Returns null for null or empty input without calling Gson. Otherwise a new Gson instance
     * parses the text, and malformed JSON makes Gson throw JsonSyntaxException rather than return
     * null.
     */
    public static AwardEntity objectFromData(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        // A JSON number too large for int, or a non-numeric string in an int field, also makes the
        // parse throw.
        return new Gson().fromJson(str, AwardEntity.class);
    }

}
