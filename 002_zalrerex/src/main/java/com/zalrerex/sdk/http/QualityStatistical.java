/*
 * Sends periodic playback quality reports. Once started, a Handler task builds a GET URL from
 * counters and identifiers in MtConfig and MtConsts and sends it through UrlRequestUtil. It
 * repeats every MtConfig.sendDelay until stopped. startSendStatistical sets the source URL and
 * status type, stopSendStatistical cancels the repeat, and each report updates and resets buffer
 * counters in MtConfig.
 */
package com.zalrerex.sdk.http;

import android.os.Handler;
import android.text.TextUtils;

import com.zalrerex.media.player.util.ResourceUtil;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.consts.MtConsts;

public class QualityStatistical {
    private String srcUrl;
    private String statPath = "/stats/play.html";//under HttpApi.baseUrl, a setting
    private String playType;
    private int statType;
    private static QualityStatistical instance;
    private boolean running = false;

    /**
     * new Handler() binds to the looper of the thread that first calls getInstance, so sendTask
     * runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            sendStatistical();
            // Reschedules itself after every report, so reports continue until its callbacks are
            // removed.
            handler.postDelayed(this, MtConfig.sendDelay);
        }
    };

    private static String IDLE = "idle";
    private static String PAUSE = "pause";
    private static String STOP = "stop";
    private static String PLAY = "play";
    private static String CONNECT = "connect";
    private static String PERFORM_PLAY_ERROR = "performPlayError";


    private QualityStatistical() {
    }

    public static QualityStatistical getInstance() {
        if (instance == null) instance = new QualityStatistical();
        return instance;
    }

    public void sendStatistical() {
        StringBuffer sb = new StringBuffer();
        int isLiving = MtConfig.isLiving ? 1 : 0;
        // Each report counts itself in sendNum and adds the buffer events since the last report to
        // bufferAll: bufferNum 3 and bufferAll 5 send bn=3 and ba=8.
        MtConfig.sendNum++;
        MtConfig.bufferAll += MtConfig.bufferNum;
        sb.append(HttpApi.baseUrl).append(statPath)
                .append("?xid=").append(MtConfig.xid)
                .append("&uid=").append(MtConfig.uid)
                .append("&rid=").append(MtConfig.rid)
                .append("&cid=").append(MtConfig.cid)
                .append("&pid=").append(MtConfig.pid)
                .append("&pf=").append("android-sdk")
                .append("&pt=").append(MtConfig.playType)
                .append("&pl=").append(isLiving)
                .append("&mt=").append(0)
                .append("&cbt=").append(MtConfig.currentBuffertime)
                .append("&bn=").append(MtConfig.bufferNum)
                .append("&ba=").append(MtConfig.bufferAll)
                .append("&pn=").append(MtConfig.sendNum)
                .append("&br=").append(0)
                .append("&fv=").append(0)
                .append("&srcUrl=").append(ResourceUtil.encodeMessage(String.valueOf(srcUrl)))
                .append("&host=").append(MtConsts.host)
                .append("&type=").append(playType)
                .append("&t=").append(System.currentTimeMillis() / 1000)
                .append("&appVersion=").append(MtConsts.appVersion)
                .append("&appName=").append(MtConsts.packageName)
                .append("&channel=").append(MtConsts.CHANNEL);
        // ctype is sent only when set; -1 means absent.
        if (MtConfig.ctype != -1) {
            sb.append("&ctype=").append(MtConfig.ctype);
        }

        // Reset after the URL is built, so bn counts buffer events per interval.
        MtConfig.bufferNum = 0;
        // A null listener means failures only move through the host group's fallbacks and are
        // never reported back.
        UrlRequestUtil.doRequest(sb.toString(), MtConfig.hostGroup, null);
    }


    /**
     * 开始发送播放统计
     */
    public void startSendStatistical(String url, int type) {
        // A repeat call with the same URL and type while running changes nothing, so the timer is
        // not restarted.
        if (running && TextUtils.equals(this.srcUrl, url) && this.statType == type) {
            return;
        }

        this.statType = type;
        srcUrl = url;
        playType = getType(type);
        // Any scheduled run is removed before posting, so only one chain of reports exists; the
        // first report goes out right away.
        handler.removeCallbacks(sendTask);

        running = true;
        handler.post(sendTask);
    }

    public void setSrcUrl(String url) {
        // Takes effect from the next report without restarting the timer; a later start with this
        // URL and the same type then returns early.
        srcUrl = url;
    }

    /**
     * 停止播放统计
     */
    public void stopSendStatistical() {
        if (!running) {
            return;
        }
        running = false;
        handler.removeCallbacks(sendTask);
    }

    /**
     * 根据播放状态获取对应的服务器上的type
     */
    public String getType(int type) {
        // Unknown codes give null, which StringBuffer appends to the report URL as the text null.
        String t = null;
        switch (type) {
            case 0:
                t = IDLE;
                break;
            case 1:
                t = PLAY;
                break;
            case 2:
                t = PAUSE;
                break;
            case 3:
                t = PERFORM_PLAY_ERROR;
                break;
            case 4:
                t = STOP;
                break;
            case 5:
                t = CONNECT;
                break;
            default:
                break;
        }
        return t;
    }
}
