/*
 * Turns incoming live command strings into parser calls, keeping whiteboard commands in step with
 * playback. Own whiteboard commands can be filtered out. Commands either dispatch at once or wait
 * in a queue with their receive time until the shared LiveTimeHandler timeline passes their "st"
 * value, or until they have waited longer than maxDelaySeconds. A 500 ms Handler loop drains the
 * queue while sync is on; it starts with a "start" command or setIsCmdSync(true). Dispatch runs on
 * the UI thread, routing start and stop to the operators dispatcher, video commands to the video
 * parser unless interception is on, and whiteboard commands to the whiteboard parser.
 */
package com.zalrerex.sdk.presenter.live;

import android.os.Handler;
import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.consts.OptCmdType;
import com.zalrerex.sdk.event.LiveOperatorsDispatcher;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.presenter.VideoCmdParser;
import com.zalrerex.sdk.presenter.WhiteboardCmdParser;
import com.zalrerex.sdk.rtc.desktop.DesktopShareHandler;
import com.zalrerex.utils.HandlerUtil;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 播放分发器
 */
public class LiveCmdDispatcher {
    /**
     * Upper bound, in seconds, on how long a queued command waits for the timeline before it is
     * dispatched anyway.
     */
    private int maxDelaySeconds = 10;
    /**
     * Kept in arrival order. Draining stops at the first entry that is not yet due, so later
     * entries wait behind it.
     */
    private ConcurrentLinkedQueue<JSONObject> cmdQueue;
    private WhiteboardCmdParser whiteboardParser;
    private VideoCmdParser videoParser;
    private Handler handler;
    private boolean cmdSync = true;
    private LiveOperatorsDispatcher operatorsDispatcher;
    /**
     * An atomic flag, because it is set by callers and read inside UI-thread runnables.
     */
    private AtomicBoolean interceptVideoCmd = new AtomicBoolean(false);
    private String modeType;// 当前流模式
    private DesktopShareHandler rtcDesktopDispatcher;

    public LiveCmdDispatcher(LiveOperatorsDispatcher operatorsDispatcher, VideoCmdParser parser, WhiteboardCmdParser whiteboardParser) {
        ZalreRexLogger.i("初始化LiveCmdDispatcher");
        videoParser = parser;
        this.whiteboardParser = whiteboardParser;
        cmdQueue = new ConcurrentLinkedQueue<>();
        this.operatorsDispatcher = operatorsDispatcher;
    }

    /**
     * The initial duration goes to the shared timeline singleton, which uses it when no time
     * report has arrived.
     */
    public void setInitAndMaxDelayTime(float initDuration, int maxDelay) {
        LiveTimeHandler.getInstance().setInitDuration(initDuration);
        maxDelaySeconds = maxDelay;
    }

    public void setCmdDelay(int seconds) {
        LiveTimeHandler.getInstance().setCmdDelay(seconds);
    }

    public void setIsInterceptVideoCmd(boolean intercepted) {
        this.interceptVideoCmd.set(intercepted);
    }

    public void receiverCmd(String cmd, boolean isDelay) {
        // Filters the user's own commands by default.
        receiverCmd(cmd, isDelay, true);
    }

    /**
     * 接收播放命令
     *
     * @param cmd
     * @param isDelay        是否缓存延迟处理
     * @param isFilterSelfCmd 是否过滤自己的命令
     */
    public void receiverCmd(String cmd, boolean isDelay, boolean isFilterSelfCmd) {
        try {
            if (TextUtils.isEmpty(cmd)) return;
            final JSONObject data = new JSONObject(cmd);
            //过滤自己的命令
            if (isFilterSelfCmd && isWhiteboardCmd(data)) {
                String x = data.optString("x", "");
                if (!TextUtils.isEmpty(x) && !TextUtils.isEmpty(MtConfig.xid)) {
                    if (x.equals(MtConfig.xid)) return;
                }
            }
            final String type = data.optString("t");
            // A command is queued only when sync and isDelay are both on and its type is non-empty
            // and is not 301, start, stop or a video type. Every other command dispatches at once.
            if (cmdSync && isDelay
                    && !TextUtils.isEmpty(type) && !type.equals("301") && !type.equals("start") && !type.equals("stop") && !OptCmdType.isVideoCmd(type)) {
                // The receive time lets updateCmdByTime force dispatch once maxDelaySeconds have
                // passed.
                data.put("receiveTime", System.currentTimeMillis());
                cmdQueue.add(data);
            } else {
                dispatchCmd(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateCmdByTime() {
        for (int i = 0; i < cmdQueue.size(); i++) {
            JSONObject data = cmdQueue.peek();
            // A missing "st" reads as 0, which is never ahead of the timeline, so such a command
            // dispatches on the next pass.
            double cmdTime = Double.parseDouble(data.optString("st", "0"));
            double receiveTime = data.optLong("receiveTime", 0);
            double delaySeconds = (System.currentTimeMillis() - receiveTime) / 1000.0;
            // For example, with st 12.5 and a play duration of 11, the command waits until the
            // duration reaches 12.5 or 10 seconds have passed since receipt.
            if (cmdTime <= LiveTimeHandler.getInstance().getPlayDuration() || delaySeconds > maxDelaySeconds) {
                dispatchCmd(data);
                // The entry is removed only after it is dispatched, taking the same head entry
                // that peek returned.
                cmdQueue.poll();
            } else {
                break;
            }
        }
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }

    public void dispatchCmd(final JSONObject data) {
        if (data == null) {
            return;
        }
        final String type = data.optString("t");
        // All routing runs on the UI thread; the type is read beforehand so the runnable uses the
        // captured value.
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type.equals("start")) {
                    operatorsDispatcher.liveStart(data);
                    if (cmdSync) {
                        startUpdateLoop();
                    }
                } else if (type.equals("stop")) {
                    // Stop resets the timeline and queue before notifying liveStop.
                    reset();
                    operatorsDispatcher.liveStop();
                } else if (videoParser != null && videoParser.isVideoCmd(data)) {
                    //有音视频命令
                    if (interceptVideoCmd.get()) {
                        // While interception is on, no video command is parsed. Only mode-switch
                        // commands go to the desktop share handler, and type 103 stores its liveid
                        // and full JSON in MtConfig.
                        if (rtcDesktopDispatcher != null && videoParser.isSwitchLiveModeCmd(data)) {
                            // 切换模式的指令，需要分发给屏幕共享处理
                            rtcDesktopDispatcher.handleMessage(data);
                        }
                        if (103 == data.optInt("t")) {
                            MtConfig.cid = data.optString("liveid");
                            MtConfig.videoCmd = data.toString();
                        }
                        return;
                    }
                    //模式不为6时，跳过切换模式的指令
                    if (!"6".equals(modeType) && videoParser.isSwitchLiveModeCmd(data)) return;
                    videoParser.parse(data);
                } else if (isWhiteboardCmd(data)) {
                    //有白板命令
                    whiteboardParser.parse(data);
                }
            }
        });
    }

    public void release() {
        // Setting the mode to "3" makes later mode-switch commands be skipped.
        modeType = "3";
        reset();
    }

    public void setIsCmdSync(boolean isSync) {
        // Turning sync off stops draining, so queued commands stay put until sync returns; new
        // commands then dispatch at once.
        cmdSync = isSync;
        if (cmdSync) {
            startUpdateLoop();
        } else {
            stopUpdateLoop();
        }
    }

    public void setRtcDesktopDispatcher(DesktopShareHandler dispatcher){
        this.rtcDesktopDispatcher = dispatcher;
    }

    public void reset() {
        LiveTimeHandler.getInstance().resetAll();
        interceptVideoCmd.set(false);
        // Sync returns to true but the loop is stopped; it restarts on the next start command or
        // on setIsCmdSync(true).
        cmdSync = true;
        if (cmdQueue != null) cmdQueue.clear();
        stopUpdateLoop();
    }

    private void startUpdateLoop() {
        if (handler == null) {
            // Created lazily with no arguments, so it is bound to the Looper of the first thread
            // that starts the loop.
            handler = new Handler();
        }
        // Clears any pending run first, so only one polling chain exists.
        stopUpdateLoop();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCmdByTime();
                // Reposts itself every 500 ms until stopUpdateLoop removes it.
                handler.postDelayed(this, 500);
            }
        }, 500);
    }

    private void stopUpdateLoop() {
        if (handler != null) {
            // The null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private boolean isWhiteboardCmd(JSONObject data) {
        if (whiteboardParser != null && whiteboardParser.isWhiteboardCmd(data)) {
            return true;
        }
        return false;
    }
}
