/*
 * Holds the playback command file as Gson parses it. Its public fields are named after the JSON
 * keys and cover page turns with their drawing, chat and Q&A segments, camera operations and a
 * broadcast address.
 */
package com.zalrerex.sdk.model.bean;

import com.zalrerex.sdk.module.CameraOperateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 点播指令文件(commandsV3)：翻页与画笔、聊天与答疑分段、摄像头操作、广播地址
 */
public class PlaybackCommandBean {
    /**
     * Gson leaves any list that the file omits as null rather than empty.
     */
    public ArrayList<PageData> pages;
    public ArrayList<ChatData> msg;
    public ArrayList<QAData> qa;
    public ArrayList<CameraOperateInfo> cameras;
    /** 广播列表的地址 */
    public String broadcast;

    /**
     * 一段聊天：start 到 end 秒的消息在 loc 文件中
     */
    public static class ChatData {
        /**
         * Chat segment bounds are strings while QAData uses ints, so callers convert them before
         * comparing.
         */
        public String start;
        public String end;
        public String loc;
    }

    /**
     * 一段答疑：start 到 end 秒的问答在 qa/loc 文件中
     */
    public static class QAData {
        public int start;
        public int end;
        public String loc;
    }

    /**
     * 一次翻页：page 为翻页命令，其画笔命令在 draw 中或 draw/drawfile 文件中
     */
    public static class PageData {
        public Page page;
        public ArrayList<Draw> draw;
        public String drawfile;

        public static class Page {
            public int t;
            public String name;
            public int p;
            /**
             * st is a double, so fractional values survive parsing.
             */
            public double st;
            public String c;
        }

        /**
         * 一条白板命令；t 为 31 时 d 是一批命令的原文
         */
        public static class Draw {
            public int t;
            public double st;
            public int p;
            /**
             * x and c are kept as raw strings for the code that consumes them.
             */
            public String x;
            public String c;
            public List<String> d;
        }
    }
}
