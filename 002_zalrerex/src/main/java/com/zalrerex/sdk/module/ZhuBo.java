/*
 * Serializable holder for the host's nickname, exposed by a single getter.
 */
package com.zalrerex.sdk.module;

import java.io.Serializable;

/**
 * 主播信息(直播初始化的 zhubo 对象)
 */
public class ZhuBo implements Serializable {
    private String nickname;

    public String getNickname() {
        return nickname;
    }
}
