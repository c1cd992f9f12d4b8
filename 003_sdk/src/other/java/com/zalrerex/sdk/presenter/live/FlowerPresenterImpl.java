/*
 * Bridges flower sending between the live socket, the HTTP API and an HtDispatchFlowerListener.
 * The constructor subscribes this object to "flower:send" socket events, and call forwards each
 * event from another user to the listener on the UI thread, adding an avatar URL when the payload
 * lacks one. sendFlower either answers from the running countdown or asks the server. A successful
 * send starts a 540-second countdown whose ticks keep flowerLeftSeconds current and raise a flower
 * count every 180 seconds. destroy cancels that countdown and undoes the subscription.
 */
package com.zalrerex.sdk.presenter.live;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.zalrerex.media.player.util.AvatarUtil;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.HtDispatchFlowerListener;
import com.zalrerex.sdk.http.ApiCallback;
import com.zalrerex.sdk.http.ApiService;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.ThreadUtils;

import io.socket.emitter.Emitter;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe : 送花
 */
public class FlowerPresenterImpl implements Emitter.Listener {
    /**
     * Unset until setHtDispatchFlowerListener and cleared by destroy, so each callback site checks
     * it for null.
     */
    HtDispatchFlowerListener flowerListener;
    private SocketManager socketManager;
    //剩余送花时间
    private long flowerLeftSeconds = 0;
    /**
     * At most one countdown runs, because startTimer cancels the previous one before replacing it.
     */
    private CountDownTimer countDownTimer;

    public FlowerPresenterImpl() {
        socketManager = SocketManager.getInstance();
        // When getInstance returns null, no events are received and destroy has nothing to
        // unregister.
        if (socketManager != null)
            socketManager.on("flower:send", this);
    }

    /**
     * 设置 送花监听
     * @param listener
     */
    public void setHtDispatchFlowerListener(HtDispatchFlowerListener listener){
        this.flowerListener = listener;
    }

    @Override
    public void call(Object... arg) {
        if(arg == null || arg.length == 0) return;
        for(int i = 0; i < arg.length; i++){
            // Each argument is cast to JSONObject; cmd defaults to an empty string and args to
            // null when missing.
            JSONObject data = (JSONObject)arg[i];
            final String cmd = data.optString("cmd");
            final JSONObject args = data.optJSONObject("args");
            //判断是否有可执行参数
            if(args != null){
                // A missing listener ends the whole call, not just this argument, so later
                // payloads in the same call are skipped.
                if(null == flowerListener) return;
                //自己的分发自己的不响应
                int xid = args.optInt("xid");
                // Payloads whose xid equals the local MtConfig.xid are ignored, because the
                // sender's own success is reported from sendFlower's HTTP response; an absent xid
                // compares as "0".
                if(!TextUtils.isEmpty(MtConfig.xid) && MtConfig.xid.equals(String.valueOf(xid))) return;
                String avatar = args.optString("avatar");
                // Without a supplied avatar, one is built from the "a", xid and "role" fields
                // (defaults 0 and "user") plus the configured host and default image. It is
                // written back into args so the listener receives it in the same JSON.
                if(TextUtils.isEmpty(avatar)){
                    avatar = AvatarUtil.getAvatarUrl(args.optInt("a", 0), xid,
                            args.optString("role", "user"), MtConfig.avatarHost, MtConfig.defaultAvatar);
                    try {
                        args.put("avatar", avatar);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ZalreRexLogger.e(e.getMessage());
                    }
                }

                // The cmd check runs inside the UI-thread runnable, so payloads with any other cmd
                // are dropped silently there.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(cmd.equals("flower:send")){
                            ZalreRexLogger.d("HtDispatchFlowerListener.sendFlowerSuccess");
                            if(flowerListener != null)
                                flowerListener.sendFlowerSuccess(args.toString());
                        }
                    }
                });
            }
        }
    }

    /**
     * 请求发送送花消息
     */
    public void sendFlower() {
        //本地倒计时时间大于限制 并且有设置监听回调时
        if(flowerLeftSeconds > 360L && flowerListener != null){
            ZalreRexLogger.e("\u8fd8\u6709\u6ca1\u6709\u83b7\u53d6\u5230\u4e00\u6735\u82b1");
            // While more than 360 seconds of the countdown remain, no request is made and the
            // listener gets the excess: 500 seconds left reports 140. Without a listener the
            // request is sent anyway.
            flowerListener.setFlowerLeftTime((int)(flowerLeftSeconds - 360L));
            return;
        }
        ZalreRexLogger.i("\u53d1\u9001\u9001\u82b1\u6d88\u606f");
        // Errors are only logged, so the listener gets no callback when the request fails.
        ApiService.sendFlower(MtConfig.token, new ApiCallback<ResponseBody>() {
            @Override
            public void onError(Throwable e) {
                ZalreRexLogger.e(null, e);
            }

            @Override
            public void onNext(ResponseBody responseBody) {
                if (responseBody != null) {
                    try {
                        // The body is read once as a string; any parse failure falls to the catch
                        // below and is only printed.
                        JSONObject result = new JSONObject(responseBody.string());
                        //code == 0 请求成功，code == 15000 时返回剩余送花时间
                        int code = result.optInt("code", -1);
                        // A missing data object ends handling even for code 0, so no countdown
                        // starts.
                        final JSONObject data = result.optJSONObject("data");
                        //判断返回数据是否为空
                        if (data == null) return;
                        //送花时间未到，更新剩余时间
                        if (code == 15000) {
                            // Code 15000 means the wait is not over; left_time defaults to 180
                            // when absent. Unlike the success path, this callback is not moved to
                            // the UI thread.
                            int leftTime = data.optInt("left_time", 180);
                            if(flowerListener != null)
                                flowerListener.setFlowerLeftTime(leftTime);
                        } else if (code == 0) {
                            // The countdown restarts before the listener is notified, so
                            // flowerLeftSeconds is near 540 for the next sendFlower.
                            startTimer();
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ZalreRexLogger.d("HtDispatchFlowerListener.sendFlowerSuccess");
                                    if(flowerListener != null)
                                        flowerListener.sendFlowerSuccess(data.toString());
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 更新 总花朵数
     * @param flowerNum
     */
    public void initTotalFlowerNum(int flowerNum) {
        // Before a listener is set, the count is discarded rather than stored.
        if (null == flowerListener) return;

        flowerListener.setFlowerNum(flowerNum);
    }

    /**
     * 开启计时，每180秒更新总的花朵数
     */
    public void startTimer() {
        if(countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(540000L, 1000L) {
            // Counter local to each timer instance, so every restart reports counts from 1 again,
            // independent of initTotalFlowerNum.
            private int flowerNum;
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, truncated: 359400 ms gives 359.
                flowerLeftSeconds = millisUntilFinished / 1000;
                if(flowerLeftSeconds % 180L == 0) {
                    // Skipping 540 means the count rises on the ticks reading 360 and 180, once
                    // per full 180 seconds elapsed.
                    if (flowerLeftSeconds != 540L && flowerListener != null)
                        flowerListener.setFlowerNum(++flowerNum);
                }
            }
            @Override
            public void onFinish() {
                // Zeroing lets the next sendFlower go to the server.
                flowerLeftSeconds = 0;
            }
        };
        countDownTimer.start();
    }

    /**
     * 释放
     */
    public void destroy() {
        // The timer is cancelled first so no tick reaches the listener. The socket is then
        // unsubscribed with the same event name and instance used in the constructor, and the
        // references are dropped; nothing subscribes this object again afterwards.
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if(socketManager != null)
            socketManager.off("flower:send", this);

        flowerListener = null;
        socketManager = null;
    }
}
