/*
 * Serializable holder for the current user's xid, uid and gid, with getters only; nothing in this
 * class sets the fields.
 */
package com.zalrerex.sdk.module;

import java.io.Serializable;

/**
 * 当前用户(直播初始化的 user 对象、点播数据的 data.user)
 */
public class User implements Serializable {
    private String xid;
    private String uid;
    private int gid;

    public String getXid() {
        return xid;
    }

    public String getUid() {
        return uid;
    }

    public int getGid() {
        return gid;
    }
}
