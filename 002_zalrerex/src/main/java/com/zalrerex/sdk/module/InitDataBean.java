/*
 * Gson model of the init data: action and title with getters, plus a public startTime field.
 */
package com.zalrerex.sdk.module;

/**
 * 直播初始化的 InitData 对象
 */
public class InitDataBean {
    private String action;
    private String title;
    public long startTime;

    public String getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }
}
