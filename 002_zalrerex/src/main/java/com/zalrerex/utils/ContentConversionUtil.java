/*
 * Turns every [IMG]address[/IMG] marker, in any letter case, into an html img tag; the lazy match
 * keeps two markers on one line apart.
 */
package com.zalrerex.utils;

import java.util.regex.Pattern;

/**
 * 聊天内容转换：图片标记 [IMG]地址[/IMG] 换成 html 图片标签
 */
public class ContentConversionUtil {
    private static final Pattern IMG_TAG = Pattern.compile("\\[IMG\\](.*?)\\[/IMG\\]", Pattern.CASE_INSENSITIVE);

    public static String replaceImgUrlInContent(String content) {
        return IMG_TAG.matcher(content).replaceAll("<img src=\"$1\"/>");
    }
}
