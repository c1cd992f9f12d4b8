/*
 * Runs a flower-gift feature for a live session. It listens on the socket for "flower:send"
 * events, sends flowers through the HTTP API, and reports counts, wait times and successes to one
 * HtDispatchFlowerListener. A successful send starts a 540-second countdown, and the seconds it
 * has left decide whether sendFlower may send again. Set the listener early, because most paths
 * drop their result while it is null, and call destroy to stop the timer and leave the socket.
 */
package com.zalrerex.sdk.presenter.live;

import android.text.TextUtils;

import com.zalrerex.media.player.stats.AvatarUtils;
import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.HtDispatchFlowerListener;
import com.zalrerex.sdk.http.ApiClient;
import com.zalrerex.sdk.http.HttpCallback;
import com.zalrerex.sdk.log.ZalreRexLogger;
import com.zalrerex.sdk.socket.SocketManager;
import com.zalrerex.utils.TaskRunner;

import io.socket.emitter.Emitter;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowerPresenterImpl implements Emitter.Listener {
    HtDispatchFlowerListener flowerListener;
    private SocketManager socketManager;
    /**
     * Written by the countdown's ticks and read by sendFlower. It is zero before any countdown and
     * after one finishes, which lets a send through.
     */
    private long remainingSeconds = 0L;
    private android.os.CountDownTimer flowerTimer;


    public FlowerPresenterImpl() {
        socketManager = SocketManager.getInstance();
        if (null != socketManager) {
            socketManager.on("flower:send", this);
        }
    }

    public void setHtDispatchFlowerListener(HtDispatchFlowerListener l) {
        flowerListener = l;
    }

    @Override
    public void call(Object... args) {
        if (args == null || args.length == 0) return;
        for (int i = 0; i < args.length; i++) {
            // Each argument must be a JSONObject, or the cast throws.
            JSONObject obj = (JSONObject) args[i];
            final String cmd = obj.optString("cmd");
            JSONObject msg = obj.optJSONObject("args");
            if (msg != null) {
                if (flowerListener == null) {
                    // Returns from the whole call, so any later arguments are dropped as well.
                    return;
                }
                int xid = msg.optInt("xid");
                // An event whose xid equals the configured MtConfig.xid also ends processing of
                // all remaining arguments.
                if (!TextUtils.isEmpty(MtConfig.xid) && MtConfig.xid.equals(String.valueOf(xid))) {
                    return;
                }
                String avatar = msg.optString("avatar");
                if (TextUtils.isEmpty(avatar)) {
                    // Builds a missing avatar from the numeric "a" field, the xid and the role,
                    // which defaults to "user".
                    String avatarUrl = AvatarUtils.getAvatarUrl(msg.optInt("a", 0), xid, msg.optString("role", "user"), MtConfig.avatarHost, MtConfig.defaultAvatar);
                    try {
                        msg.put("avatar", avatarUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ZalreRexLogger.e(e.getMessage());
                    }
                }
                final JSONObject jsonObject = msg;
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs later through TaskRunner, so the listener is checked again here
                        // because destroy may have cleared it.
                        if (cmd.equals("flower:send")) {
                            ZalreRexLogger.d("HtDispatchFlowerListener.sendFlowerSuccess");
                            if (null != flowerListener) {
                                flowerListener.sendFlowerSuccess(jsonObject.toString());
                            }
                        }
                    }
                });
            }
        }
    }

    public void sendFlower() {
        // The wait is the remaining time above 360 seconds. For example, 500 seconds left reports
        // 500 − 360 = 140. With no listener set, this check is skipped and the request is sent.
        if (3 * 120 < remainingSeconds && flowerListener != null) {
            ZalreRexLogger.e("还有没有获取到一朵花");
            flowerListener.setFlowerLeftTime((int) (remainingSeconds - 3 * 120));
            return;
        }

        ZalreRexLogger.i("发送送花消息");
        ApiClient.sendFlower(MtConfig.token, new HttpCallback<ResponseBody>() {

            @Override
            public void onError(Throwable t) {
                ZalreRexLogger.e(null, t);
            }

            @Override
            public void onNext(ResponseBody body) {
                if (body == null) return;

                try {
                    String content = body.string();
                    final JSONObject json = new JSONObject(content);
                    int code = json.optInt("code", -1);
                    final JSONObject data = json.optJSONObject("data");
                    // A response with no data ends handling even for code 0, so no countdown
                    // starts.
                    if (data == null) return;
                    // Code 15000 reports left_time, which defaults to 180, straight from the
                    // callback without TaskRunner. Code 0 restarts the countdown and posts the
                    // success. Other codes and any parse error are ignored.
                    if (code == 15000) {
                        int leftTime = data.optInt("left_time", 180);
                        if (null != flowerListener) {
                            flowerListener.setFlowerLeftTime(leftTime);
                        }
                    } else if (code == 0) {
                        startTimer();
                        TaskRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                ZalreRexLogger.d("HtDispatchFlowerListener." +
                                        "sendFlowerSuccess");
                                if (null != flowerListener) {
                                    flowerListener.sendFlowerSuccess(data.toString());
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void initTotalFlowerNum(int flowerNum) {
        if (null != flowerListener) {
            flowerListener.setFlowerNum(flowerNum);
        }
    }

    public void startTimer() {
        // Cancelling first leaves only one countdown writing remainingSeconds.
        if (flowerTimer != null) {
            flowerTimer.cancel();
        }
        flowerTimer = new android.os.CountDownTimer(3 * 180 * 1000L, 1000) {
            // Restarts at zero with each new countdown.
            private int tickCount = 0;

            // One more flower becomes available every 180 seconds of the countdown.
            public void onTick(long millisUntilFinished) {
                remainingSeconds = millisUntilFinished / 1000;
                // 540 is skipped so the start itself is not counted. At 360 and then 180 seconds
                // left, the count becomes 1 and then 2.
                if (null != flowerListener && remainingSeconds % 180 == 0 && remainingSeconds != 540) {
                    flowerListener.setFlowerNum(++tickCount);
                }
            }

            public void onFinish() {
                // Zero clears the gate in sendFlower.
                remainingSeconds = 0;
            }
        }.start();
    }

    /**
     * Requests already in flight then find a null listener and report nothing. Listening again
     * needs a new instance, since only the constructor registers with the socket.
     */
    public void destroy() {
        if (null != flowerTimer) {
            flowerTimer.cancel();
            flowerTimer = null;
        }
        if (null != socketManager) {
            socketManager.off("flower:send", this);
        }
        flowerListener = null;
        socketManager = null;
    }
}
