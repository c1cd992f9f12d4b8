/*
 * Holds a pair of int indices, both starting at 0, that callers read and update through setters
 * and clear together with resetPosTag.
 */
package com.zalrerex.sdk.module;

public class PositionTag {
    private int formerIndex = 0;
    private int lastIndex = 0;

    public int getFormerIndex() {
        return formerIndex;
    }

    public void setFormerIndex(int formerIndex) {
        this.formerIndex = formerIndex;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public void resetPosTag() {
        this.lastIndex = 0;
        this.formerIndex = 0;
    }
}
