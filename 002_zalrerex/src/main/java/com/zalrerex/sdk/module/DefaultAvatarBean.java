/*
 * Serializable Gson model of the default avatar address for each of the roles spadmin, admin and
 * user; a role missing from the JSON reads as null.
 */
package com.zalrerex.sdk.module;

import java.io.Serializable;

/**
 * 各角色的默认头像地址(点播数据 data.defaultAvatar)
 */
public class DefaultAvatarBean implements Serializable {
    private String spadmin;
    private String admin;
    private String user;

    public String getSpadmin() {
        return spadmin;
    }

    public String getAdmin() {
        return admin;
    }

    public String getUser() {
        return user;
    }
}
