/*
 * Mutable option holding display text and a selected flag, both set only through setters.
 */
package com.zalrerex.sdk.module;

/**
 * 投票选项
 */
public class VoteOption {
    private String content;
    private boolean isSelected;

    public void setContent(String content) {
        this.content = content;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
