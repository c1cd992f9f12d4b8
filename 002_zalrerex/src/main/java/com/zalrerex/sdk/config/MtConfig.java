/*
 * Process-wide configuration in two layers. Static fields hold the current session (token, ids,
 * play type, room info, quality counters) and are restored by reset(). A lazily created singleton
 * holds the mode, camera layout and whiteboard settings that init fills in one call. Because
 * reset() also drops the singleton, the next getInstance() returns a new object with default
 * values. boardHost, userAgent, sendDelay, the buffering indicator size and
 * isCallbackLocalFileNotFound are not touched by reset() and keep their values across sessions.
 */
package com.zalrerex.sdk.config;

import android.graphics.drawable.Drawable;

import com.zalrerex.sdk.module.DefaultAvatarBean;
import com.zalrerex.sdk.module.RoomInfo;

import java.util.List;

/**
 * 全局运行配置。静态字段是当前房间/回放的会话状态（HtSdk.release() 时由 reset() 还原），
 * 实例字段是 LiveInSdk / MtFragment / MtWebView 使用的界面与白板配置。
 */
public class MtConfig {

    /**
     * volatile so a thread that sees a non-null instance also sees it fully built.
     */
    private static volatile MtConfig instance;

    /** 白板页面所在的主机（指向本机的服务） */
    public static String boardHost = "http://127.0.0.1:8360";

    /** 播放类型：1 直播（HtConfig.TYPE_LIVE），2 回放（HtConfig.TYPE_PLAYBACK） */
    public static int playType = HtConfig.TYPE_LIVE;
    /**
     * Also set to false by BasePresenter.release().
     */
    public static boolean isLiving = false;
    public static boolean isPlayOffline = false;
    /** 离线回放走本地代理 */
    public static boolean isProxy = false;
    /** 本地缓存文件缺失时通过 ErrorEvent 上报 */
    public static boolean isCallbackLocalFileNotFound = true;

    public static String token;
    /**
     * Reset to an empty string, unlike the other ids, which go back to null.
     */
    public static String xid = "";
    public static String uid;
    public static String cid;
    public static String rid;
    public static String pid;
    /** 课程类型，-1 表示未知（统计时不上报） */
    public static int ctype = -1;
    public static String modeType;
    /** 最近一条上课（start）命令 */
    public static String videoCmd;
    public static RoomInfo roomInfoBean;
    public static List<List<String>> hostGroup;
    public static String avatarHost;
    public static DefaultAvatarBean defaultAvatar;
    /** 回放资源地址的查询参数（不含 ?） */
    public static String playbackVParame;
    public static String userAgent;
    public static Drawable pptLoadFailDrawable;

    /** 播放质量统计：发送间隔（毫秒）、发送次数、缓冲次数、累计缓冲次数、当前缓冲时长 */
    public static int sendDelay = 60 * 1000;
    public static int sendNum = 0;
    public static int bufferNum = 0;
    public static int bufferAll = 0;
    public static int currentBuffertime = 0;

    /** 缓冲指示器尺寸（dp） */
    public static int bufferingIndicatorWidth = 40;
    /**
     * Static, so the size set through the instance outlives reset().
     */
    public static int bufferingIndicatorHeight = 40;

    /** 1 默认白板页，2 互动模式（自定义白板页） */
    public int mode;
    /**
     * Instance fields start as false or 0, so cameraLeft and cameraTop put a new instance's camera
     * window at the top left.
     */
    public boolean isPlayLive = false;
    public boolean isCameraFix = false;
    public boolean isKeyboardShowing = false;
    /** 摄像头窗口初始位置（dp），0 表示左上角 */
    public int cameraLeft;
    public int cameraTop;

    /** 白板配置（来自页面的 config 事件） */
    public int alignWithReport;
    public int defLineColor;
    public int writeLineWidth;
    public int eraseWidth;
    public int rectLineWidth;
    public int rectFillColor;
    public String defLineColorHex;
    public String defTextColor;
    public String defTextFontFamily;
    public String letterSpacing;
    public String defTextFont;
    public int mobileHeartBeat;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private MtConfig() {
    }

    public static MtConfig getInstance() {
        // The unlocked check skips the lock once an instance exists; the second check inside the
        // lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (MtConfig.class) {
                if (instance == null) {
                    instance = new MtConfig();
                }
            }
        }
        return instance;
    }

    /** SDK 版本，与 HtSdk.VERSION 相同 */
    public static String getVersion() {
        return "3.4.4";
    }

    public void init(int alignWithReport, int defLineColor, int writeLineWidth, int eraseWidth,
                     int rectLineWidth, int rectFillColor, String defLineColorHex,
                     String defTextColor, String defTextFontFamily, String letterSpacing,
                     String defTextFont, int mobileHeartBeat) {
        // All twelve whiteboard values are replaced together, unchecked, so a partial update must
        // pass the current values again.
        this.alignWithReport = alignWithReport;
        this.defLineColor = defLineColor;
        this.writeLineWidth = writeLineWidth;
        this.eraseWidth = eraseWidth;
        this.rectLineWidth = rectLineWidth;
        this.rectFillColor = rectFillColor;
        this.defLineColorHex = defLineColorHex;
        this.defTextColor = defTextColor;
        this.defTextFontFamily = defTextFontFamily;
        this.letterSpacing = letterSpacing;
        this.defTextFont = defTextFont;
        this.mobileHeartBeat = mobileHeartBeat;
    }

    public void setBufferingIndicatorDiameter(int diameter) {
        // Example: diameter 48 gives a 48 by 48 indicator.
        bufferingIndicatorWidth = diameter;
        bufferingIndicatorHeight = diameter;
    }

    public String getDefaultMainBoardUrl(String appKey) {
        // appKey is appended unencoded, so characters such as & in it would change the query.
        return boardHost + "/board/default.html?appKey=" + appKey;
    }

    public String getCustomMainBoardUrl(String appKey) {
        return boardHost + "/board/custom.html?appKey=" + appKey;
    }

    /**
     * 还原会话状态，并丢弃实例配置，下次 getInstance() 得到新的实例
     */
    public static void reset() {
        playType = HtConfig.TYPE_LIVE;
        isLiving = false;
        isPlayOffline = false;
        isProxy = false;
        token = null;
        xid = "";
        uid = null;
        cid = null;
        rid = null;
        pid = null;
        ctype = -1;
        modeType = null;
        videoCmd = null;
        roomInfoBean = null;
        hostGroup = null;
        avatarHost = null;
        defaultAvatar = null;
        playbackVParame = null;
        pptLoadFailDrawable = null;
        sendNum = 0;
        bufferNum = 0;
        bufferAll = 0;
        currentBuffertime = 0;
        // Callers that kept the old instance still see its values; only getInstance() returns the
        // new one.
        instance = null;
    }
}
