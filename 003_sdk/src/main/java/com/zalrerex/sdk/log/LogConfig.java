package com.zalrerex.sdk.log;

/**
 * 日志配置。服务端配置由 LogConfigLoader 按字段名从 json 解析：
 * enable（1 启用）、globalLogLevel（0..5，10 关闭）、handler（1 控制台，其它为缓存到文件）、
 * handlerConfig（queueSize 条数、queueTime 毫秒：达到任一项即写入文件）。
 */
public class LogConfig {
    public int enable;
    public int globalLogLevel;
    public int handler;
    public HandlerConfig handlerConfig;
    /** 日志文件目录（本地填入） */
    public String folderPath;

    public static class HandlerConfig {
        public int queueSize;
        public long queueTime;
    }

    /**
     * 用户自定义日志的归属（UserConfigLogCache 按日志 id 保存）
     */
    public static class User {
        public String logId;
    }
}
