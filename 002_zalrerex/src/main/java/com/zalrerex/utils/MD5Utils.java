/*
 * Hashes a string with MD5 through stats.Utils.md5.
 */
package com.zalrerex.utils;

import com.zalrerex.media.player.stats.Utils;

public class MD5Utils {
    /** 32 位小写十六进制 md5 */
    public static String getMd5String(String str) {
        return Utils.md5(str);
    }
}
