/*
 * Plain row holder filled by DBManager.getDownInfos, one public field per table column except id.
 */
package com.zalrerex.sdk.offline.DB;

/**
 * 数据库中一条下载记录
 */
public class FileInfo {
    public String token;
    public String responseList;//preLoad.php 的原始应答
    public String title;
    public String thumbnailImageUrl;
    public String finishNum;
    public String finishSize;
    public int state;
}
