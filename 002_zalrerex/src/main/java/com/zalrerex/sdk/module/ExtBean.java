package com.zalrerex.sdk.module;

/**
 * 直播初始化的 ext 对象；SDK 不读取其中的字段
 */
public class ExtBean {
}
