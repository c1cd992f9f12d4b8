/*
 * Chinese messages shown for player validation failures: empty source, no network, rejected check,
 * and failed request.
 */
package com.zalrerex.sdk.consts;

/**
 * 播放器校验失败的提示
 */
public class ValidateFailCosts {
    public static final String DATASOURCE_VALUE_IS_NULL = "播放地址为空";
    public static final String NETWORK_NOT_AVAIlABLE = "网络不可用";
    public static final String FAIL = "校验失败";
    public static final String IO_EXCEPTION = "校验请求失败";
}
