/*
 * Filled field by field through setters; percent is kept as a string, exactly as it is given.
 */
package com.zalrerex.sdk.module;

/**
 * 投票结果中的一个选项：选项、票数、百分比
 */
public class BriefVoteEntity {
    private String op;
    private int opNum;
    private String percent;

    public void setOp(String op) {
        this.op = op;
    }

    public void setOpNum(int opNum) {
        this.opNum = opNum;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }
}
