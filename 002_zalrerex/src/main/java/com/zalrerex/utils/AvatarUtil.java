/*
 * Builds an avatar address by handing every argument unchanged to stats.Utils.avatarUrl, which
 * holds the rule for choosing it.
 */
package com.zalrerex.utils;

import com.zalrerex.media.player.stats.Utils;
import com.zalrerex.sdk.module.DefaultAvatarBean;

/**
 * 头像地址：a 为 1 时用上传的头像，否则按角色取默认头像（规则在 stats.Utils.avatarUrl）
 */
public class AvatarUtil {
    public static String getAvatarPath(int a, int xid, String role, String avatarHost, DefaultAvatarBean defaultAvatar) {
        return Utils.avatarUrl(a, xid, role, avatarHost, defaultAvatar);
    }
}
