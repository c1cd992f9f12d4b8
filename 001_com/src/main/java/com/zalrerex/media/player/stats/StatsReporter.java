/*
 * Sends playback status reports for one tracked URL as HTTP GET requests, and separately sends a
 * signed visit report. startTracking or startTrackingUrl must run first, because they set enabled,
 * which sendStats and startReporting check. After that, startReporting resends the current status
 * on a background schedule and reportStatus sends a stop report at once. stopReporting or disable
 * end the schedule. The fields are written on the caller's thread and read on the scheduler
 * thread.
 */
package com.zalrerex.media.player.stats;

import android.text.TextUtils;

import com.zalrerex.media.player.config.PlayerConfig;
import com.zalrerex.media.player.http.HttpClient;
import com.zalrerex.sdk.log.ZalreRexLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 状态上报类
 */
public final class StatsReporter {
    private String url = "";
    /**
     * 播放状态：0停止，1开始
     */
    private int playerStatus;

    /**
     * 上报类型
     */
    private int type = 0;
    /**
     * 点播id，默认为0
     */
    private String vdoId = "0";

    /**
     * 是否启用了状态上报
     */
    private boolean enabled = false;

    private ScheduledExecutorService scheduler;


    /**
     * Builds statsUrl?url=...&appId=...&playerStatus=...&uuid=...&type=...&vdoid=... from the
     * current fields. Only url is percent-encoded, and an empty url is sent as it is.
     */
    private void sendStats() {
        if (!enabled) return;

        StringBuilder requestUrl = new StringBuilder(PlayerConfig.statsUrl);

        try {
            String encodedUrl = url;
            if (!TextUtils.isEmpty(url)) {
                encodedUrl = URLEncoder.encode(url, "utf-8");
            }

            requestUrl.append("?url=").append(encodedUrl)
                    .append("&appId=").append(PlayerConfig.appId)
                    .append("&playerStatus=").append(playerStatus)
                    .append("&uuid=").append(PlayerConfig.uuid)
                    .append("&type=").append(type)
                    .append("&vdoid=").append(vdoId);

            HttpClient.get(requestUrl.toString(), null);
        } catch (UnsupportedEncodingException e) {
            ZalreRexLogger.e(e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * 上报停止状态
     */
    public final void reportStatus(int playerStatus) {
        // Writes status 0 and sends one report right away; nothing is sent unless tracking is
        // enabled.
        this.playerStatus = 0;
        sendStats();
    }

    /**
     * 启动开始播放的状态上报
     */
    public final void startReporting() {
        if (!enabled) return;

        // Any earlier schedule is cancelled first, so at most one reporting thread runs per
        // instance.
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        scheduler = Executors.newScheduledThreadPool(1);
        // The first report goes out after 1 second, then 60 seconds after each previous report
        // finishes (fixed delay, not fixed rate).
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                sendStats();
            }
        }, 1000, 60 * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * 停止状态上报
     */
    public final void stopReporting() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * 停止状态上报，并不再上报其他状态
     */
    public final void disable() {
        stopReporting();
        enabled = false;
    }

    /**
     * 开启状态上报
     */
    public final void startTracking(String url, int playerStatus, int type, String vdoId) {
        this.url = url;
        // Status is always set to 1 here, and type and vdoId are replaced by the arguments.
        this.playerStatus = 1;
        this.type = type;
        this.vdoId = vdoId;
        enabled = true;
    }

    public final void startTrackingUrl(String url, int playerStatus) {
        // Leaves type and vdoId at their earlier values, which are 0 and "0" if they were never
        // set.
        this.url = url;
        this.playerStatus = 1;
        enabled = true;
    }

    /**
     * 是否启用了状态上报
     */
    public final boolean isEnabled() {
        return enabled;
    }


    public final void setPlayerStatus(int playerStatus) {
        this.playerStatus = playerStatus;
    }

    public static void reportVisit(String url) {
        // vtype is 1 when PlayerConfig.isDebug is set and 2 otherwise.
        int vType = PlayerConfig.isDebug ? 1 : 2;
        final String timeStamp = String.valueOf(System.currentTimeMillis());
        StringBuffer stringBuffer = new StringBuffer();
        try {
            JSONObject params = new JSONObject();
            params.put("url", url);
            params.put("vtype", vType);
            params.put("deviceId", PlayerConfig.uuid);
            String paramStr = URLEncoder.encode(params.toString());
            // The signed string joins each key directly to its value with no separators. Keys come
            // in the order appid, cmd, params, timestamp, and the secret is appended last. The
            // same params and timestamp values are then sent in the form.
            stringBuffer.append("appid").append(PlayerConfig.appId).append("cmd").append("stats.visitor")
                    .append("params").append(paramStr).append("timestamp").append(timeStamp).append(PlayerConfig.secret);
            String sign = SignUtil.sign(stringBuffer.toString());
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("appid", PlayerConfig.appId);
            paramMap.put("cmd", "stats.visitor");
            paramMap.put("params", paramStr);
            paramMap.put("sign", sign);
            paramMap.put("timestamp", timeStamp);
            // The Utils callback ignores the response.
            HttpClient.post(PlayerConfig.portalUrl, paramMap, new Utils());
        } catch (JSONException e) {
            ZalreRexLogger.e(e.getMessage());
            e.printStackTrace();
        }
    }
}
