/*
 * Relays flower messages from the socket event "flower:send" to a listener on the UI thread and
 * sends this user's own flowers over HTTP. Messages whose xid matches the local user are dropped,
 * and a missing avatar is filled in before the message is passed on. A successful send starts a
 * 9-minute countdown. Its remaining seconds, held in leftTime, block further sends during the
 * first 180 seconds, and each later 180-second mark adds one to the flower count reported to the
 * listener. The listener must be set before messages arrive, and destroy must be called to stop
 * the timer and unregister from the socket.
 */
package com.zalrerex.sdk.presenter.live;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.HtDispatchFlowerListener;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.AvatarUtil;
import com.zalrerex.utils.HandlerUtil;

import io.socket.emitter.Emitter;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowerPresenterImpl implements Emitter.Listener {
    /**
     * Set to null by destroy, so a second destroy call skips the socket unregistration.
     */
    private SocketManager socketManager = SocketManager.getInstance();
    /**
     * While this is null, incoming socket messages are ignored.
     */
    HtDispatchFlowerListener flowerListener;
    private CountDownTimer timer;

    /**
     * Registers for "flower:send" at construction, which pairs with the off call in destroy.
     */
    public FlowerPresenterImpl() {
        if (socketManager != null) {
            // 发送鲜花
            socketManager.on("flower:send", this);
        }
    }

    public void setHtDispatchFlowerListener(HtDispatchFlowerListener listener) {
        this.flowerListener = listener;
    }

    @Override
    public void call(final Object... args) {
        if (args == null || args.length == 0) return;
        for (int i = 0; i < args.length; i++) {
            // Each argument is taken as a JSONObject holding the command name in "cmd" and its
            // payload in "args".
            JSONObject message = (JSONObject) args[i];
            final String cmd = message.optString("cmd");
            final JSONObject data = message.optJSONObject("args");
            if (data != null) {
                // Returns from the whole call, so the remaining arguments are skipped when no
                // listener is set.
                if (flowerListener == null) return;
                int xid = data.optInt("xid");
                // The numeric xid is compared as a string; a payload without "xid" reads as 0 and
                // is compared as "0".
                if (!TextUtils.isEmpty(MtConfig.xid) && MtConfig.xid.equals(String.valueOf(xid))) {
                    //自己发送鲜花不走该流程
                    return;
                }
                String avatar = data.optString("avatar");

                if (TextUtils.isEmpty(avatar)) {
                    // The avatar path is built from "a" (default 0), the xid and "role" (default
                    // "user"). It is written back into data so the listener receives it inside the
                    // JSON string.
                    avatar = AvatarUtil.getAvatarPath(
                            data.optInt("a", 0), xid, data.optString("role", "user"), MtConfig.avatarHost, MtConfig.defaultAvatar);
                    try {
                        data.put("avatar", avatar);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                HandlerUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The command is checked inside the posted runnable, so only "flower:send"
                        // payloads reach sendFlowerSuccess.
                        if (cmd.equals("flower:send")) {
                            if (flowerListener != null) {
                                flowerListener.sendFlowerSuccess(data.toString());
                            }
                        }
                    }
                });
            }
        }
    }

    public void sendFlower() {
        // Cooldown check. leftTime counts down from 540, so values above 360 fall in the first 180
        // seconds after a successful send. For example, a leftTime of 500 reports 140 seconds to
        // wait, and no request is made.
        if (leftTime > 360 && flowerListener != null) {
            flowerListener.setFlowerLeftTime((int)(leftTime - 360));
            return;
        }
        HttpApi.sendFlower(MtConfig.token, new ApiObserver<ResponseBody>() {
            @Override
            public void onError(Throwable e) {
                //发送鲜花失败后调用的方法，暂时不用处理
            }

            @Override
            public void onNext(ResponseBody value) {
                if (value != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(value.string());
                        int code = jsonObject.optInt("code", -1);
                        final JSONObject data = jsonObject.optJSONObject("data");
                        // A missing data object ends handling before the code is read, so even
                        // code 15000 reports nothing without it.
                        if (data == null) {
                            return;
                        }
                        if (code == 15000) {
                            // A server-side wait: left_time defaults to 180 and is reported
                            // without being posted through HandlerUtil.
                            int left = data.optInt("left_time", 180);
                            if (flowerListener != null) {
                                flowerListener.setFlowerLeftTime(left);
                            }
                            return;
                        }
                        if (code == 0) {
                            // The timer restarts first, so leftTime blocks resends before the
                            // success callback runs on the UI thread.
                            startTimer();
                            HandlerUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (flowerListener!= null) {
                                        flowerListener.sendFlowerSuccess(data.toString());
                                    }
                                }
                            });
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void initTotalFlowerNum(int num) {
        if (flowerListener != null) {
            flowerListener.setFlowerNum(num);
        }
    }

    /**
     * Remaining whole seconds of the current countdown, or 0 when no countdown has run or it has
     * finished. It is read by sendFlower.
     */
    private long leftTime = 0;

    public void startTimer() {
        // Cancels any earlier countdown, so only one updates leftTime at a time.
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(9 * 60 * 1000, 1000) {
            // The count belongs to each new timer, so every restart counts again from 1.
            int tickCount = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                leftTime = millisUntilFinished / 1000;
                // A tick adds one flower when its whole-second remainder is a multiple of 180
                // other than 540, such as 360 or 180.
                if (leftTime % 180 == 0 && leftTime != 9 * 60) {
                    if (flowerListener != null) {
                        flowerListener.setFlowerNum(++tickCount);
                    }
                }
            }

            @Override
            public void onFinish() {
                // Clearing leftTime removes the cooldown when the 9 minutes end.
                leftTime = 0;
            }
        }.start();
    }

    public void destroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (socketManager != null) {
            // 发送鲜花
            socketManager.off("flower:send", this);
        }
        // The timer is cancelled and the socket listener removed before the references are
        // dropped, so no callback reaches a cleared listener.
        flowerListener = null;
        socketManager = null;
    }
}
