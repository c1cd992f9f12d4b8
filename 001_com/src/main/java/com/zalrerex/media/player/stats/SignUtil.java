package com.zalrerex.media.player.stats;

/**
 * 请求签名: the MD5 hex digest of the joined request values (which end with PlayerConfig.secret).
 */
final class SignUtil {
    static String sign(String text) {
        return Utils.md5(text);
    }
}
