/*
 * Routes live-class command JSON either straight to handlers or through a time-ordered buffer.
 * receiverCmd parses a command and, when urgent is set, queues most types stamped with their
 * arrival time; other commands go straight to dispatchCmd. A "start" command turns on a 500 ms
 * handler loop that calls updateCmdByTime. That method releases queued commands once the video
 * clock reaches their "st" value or they have waited longer than maxDelayTime seconds. dispatchCmd
 * runs every command on the UI thread, where "start" and "stop" drive the live lifecycle and the
 * rest go to the video or whiteboard parser.
 */
package com.zalrerex.sdk.presenter.live;

import android.os.Handler;
import android.text.TextUtils;

import com.zalrerex.sdk.HtSdk;
import com.zalrerex.sdk.event.LiveOperatorsDispatcher;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.presenter.VideoCmdParser;
import com.zalrerex.sdk.presenter.WhiteboardCmdParser;
import com.zalrerex.utils.ThreadUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Describe : 直播指令处理
 */
public class LiveCmdDispatcher {
    private final static String TAG = LiveCmdDispatcher.class.getName();
    private VideoCmdParser videoCmdParser;
    private WhiteboardCmdParser whiteboardCmdParser;
    /**
     * Kept in arrival order; updateCmdByTime only examines the head, so a waiting command holds
     * back all later ones.
     */
    private ConcurrentLinkedQueue<JSONObject> cmdQueue;
    /**
     * Seconds a queued command may wait before it is dispatched regardless of its st value.
     */
    private int maxDelayTime = 10; //最大延迟时间
    /**
     * Added to the video time, so a positive value releases commands that much earlier.
     */
    private float initDelayTime = 0; //初始延迟时间
    private LiveOperatorsDispatcher operatorsDispatcher;
    /**
     * Created on the first timerOn; dispatchCmd calls timerOn from its UI-thread runnable, so the
     * loop runs on that thread's looper.
     */
    private Handler timerHandler;

    public LiveCmdDispatcher(LiveOperatorsDispatcher operatorsDispatcher, VideoCmdParser videoCmdParser, WhiteboardCmdParser whiteboardCmdParser) {
        ZalreRexLogger.i("\u521d\u59cb\u5316LiveCmdDispatcher");
        this.videoCmdParser = videoCmdParser;
        this.whiteboardCmdParser = whiteboardCmdParser;
        cmdQueue = new ConcurrentLinkedQueue<JSONObject>();

        this.operatorsDispatcher = operatorsDispatcher;
    }

    /**
     * 设置初始和最大缓冲时间
     * @param initDelayTime
     * @param maxDelayTime
     */
    public void setInitAndMaxDelayTime(float initDelayTime, int maxDelayTime){
        this.initDelayTime = initDelayTime;
        this.maxDelayTime = maxDelayTime;
    }

    /**
     * 接收指令
     * @param json jsonToString
     * @param urgent 为 true 时，除 "103" 和开始指令外都放入队列按时间执行
     */
    public void receiverCmd(String json, boolean urgent) {
        ZalreRexLogger.d("\u63a5\u6536\u7684\u6307\u4ee4:" + json);
        try {
            // Empty input is ignored; malformed JSON is caught below and only logged.
            if(TextUtils.isEmpty(json)) return;
            JSONObject content = new JSONObject(json);
            String type = content.optString("t");
            //需要缓冲的指令加入队列，其余直接执行
            if (urgent && !TextUtils.isEmpty(type) && !type.equals("103") && !type.equals("start")) {
                // Arrival time in milliseconds, used by updateCmdByTime for the maxDelayTime
                // check.
                content.put("receiveTime", System.currentTimeMillis());
                cmdQueue.add(content);
                return;
            }

            dispatchCmd(content);
        } catch (Exception e) {
            e.printStackTrace();
            ZalreRexLogger.e(e.getMessage());
        }
    }

    public void receiverCmd(JSONObject json, boolean urgent) {
    }

    /**
     * 根据时间更新视频对比时间,并执行队列中的命令
     */
    public void updateCmdByTime() {
        // Called about every 500 ms by the timerOn loop; now is compared directly against each
        // command's st value.
        long now = HtSdk.getInstance().getVideoCurrentTime();
        // The bound is re-read after each poll while i grows. With four ready commands, i reaches
        // 2 as the size drops to 2, and the last two wait for the next pass.
        for (int i = 0; i < cmdQueue.size(); i++) {
            JSONObject cmd =cmdQueue.peek();
            // st defaults to "0", which makes a command without st ready at once.
            double st = Double.parseDouble(cmd.optString("st", "0"));

            double receiveTime = cmd.optLong("receiveTime", 0L);  //毫秒
            // With st 120, now 118 and initDelayTime 3, 120 <= 121, so the command dispatches.
            // With st 130 it waits unless it arrived more than maxDelayTime seconds ago, such as
            // 11 s against the default 10.
            if (st <= now + initDelayTime || (System.currentTimeMillis() - receiveTime) / 1000d > maxDelayTime) {
                dispatchCmd(cmd);
                // dispatchCmd only posts a runnable, so the polled command is handled later on the
                // UI thread.
                cmdQueue.poll();
            } else {
                break;
            }
        }
    }

    /**
     * 转发指令
     * @param cmd
     */
    public void dispatchCmd(final JSONObject cmd) {
        if (cmd == null) {
            return;
        }

        final String type = cmd.optString("t");
        // Posting keeps every handler call, including the timer setup, on the UI thread.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type.equals("start")) {
                    operatorsDispatcher.liveStart();
                    // Starting the loop also cancels any earlier one, because timerOn calls
                    // timerOff first.
                    timerOn();
                } else if (type.equals("stop")) {
                    // release runs before liveStop, so queued commands are discarded rather than
                    // delivered once stop is handled.
                    release();
                    operatorsDispatcher.liveStop();
                } else {
                    // The video parser is asked first; a command neither parser recognises is
                    // dropped.
                    if (videoCmdParser != null && videoCmdParser.isVideoCmd(cmd)) {
                        videoCmdParser.parse(cmd);
                    } else if (whiteboardCmdParser != null && whiteboardCmdParser.isWhiteboardCmd(cmd)) {
                        whiteboardCmdParser.parse(cmd);
                    }
                }
            }
        });

    }

    /**
     * 释放
     */
    public void release(){
        // Only the delay offset is reset; maxDelayTime is kept.
        initDelayTime = 0f;
        if(cmdQueue != null)
            cmdQueue.clear();

        timerOff();
    }

    public void timerOn() {
        if (timerHandler == null) {
            timerHandler = new Handler();
        }

        // Removing pending callbacks first ensures only one repeating loop exists.
        timerOff();
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCmdByTime();
                // Reschedules itself every 500 ms until timerOff removes it.
                timerHandler.postDelayed(this, 500);
            }
        }, 500);
    }

    public void timerOff() {
        if (timerHandler != null) {
            // A null token removes every callback and message posted to this handler.
            timerHandler.removeCallbacksAndMessages(null);
        }
    }
}
