/*
 * Sends the current user's stage and media actions to the server through HttpApi and reports each
 * outcome to a caller-supplied callback. Each public action first checks the local stage state
 * kept in RtcInfoRepository, then calls request with a job name and a state number. When the
 * server accepts an action, the method either updates the stored apply status or asks the
 * RtcControllerListener to change local media and return the updated user entity, which it hands
 * to the callback. request and respondInvite parse the response the same way: a JSON code of "0"
 * means success.
 */
package com.zalrerex.sdk.rtc;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.http.ApiObserver;
import com.zalrerex.sdk.http.HttpApi;
import com.zalrerex.sdk.rtc.consts.ApplyStatus;
import com.zalrerex.sdk.rtc.entity.RtcInfoRepository;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;
import com.zalrerex.sdk.rtc.interfaces.IInviteRespond;
import com.zalrerex.sdk.rtc.interfaces.IRtcOperator;
import com.zalrerex.sdk.rtc.interfaces.MultiMediable;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 实时音视频操作类
 */
public final class RtcController2 implements IRtcOperator<String>, MultiMediable<RtcUserEntity>, IInviteRespond {
    /**
     * Package-private and nullable. When it is null, down and the four media actions still send
     * their request, but after the server accepts they call neither success nor failed on the
     * caller's callback.
     */
    RtcControllerListener listener;

    /**
     * 设置操作自身状态的监听器
     *
     * @param listener {@link RtcControllerListener}
     */
    public final void setListener(RtcControllerListener listener) {
        this.listener = listener;
    }

    /**
     * 申请上台
     */
    @Override
    public final void apply(Callback<String> callback) {
        // apply, cancel and down pass -1 as the state. Only the "media" job uses the values 1 to
        // 4.
        request("apply", -1, new Callback() {
            @Override
            public final void failed(String msg) {
                if (callback != null) callback.failed(msg);
            }

            @Override
            public final void success(Object info) {
                // The cast holds because request only ever passes the response's msg string to
                // success.
                String msg = (String) info;
                // The status changes only after the server accepts the request. This class never
                // sets ALLOW, which is the one status isOnStage treats as being on stage.
                RtcInfoRepository.getInstance().setUserApplyStatus(ApplyStatus.APPLYING);

                if (callback != null) callback.success(msg);
            }
        });
    }

    /**
     * 取消申请上台
     */
    @Override
    public final void cancel(Callback<String> callback) {
        // A user already on stage (status ALLOW) cannot cancel an application. The callback fails
        // at once and no request is sent.
        if (isOnStage()) {
            if (callback != null) callback.failed("你已上讲台！");
            return;
        }

        request("cancel", -1, new Callback() {
            @Override
            public final void failed(String msg) {
                if (callback != null) callback.failed(msg);
            }

            @Override
            public final void success(Object info) {
                String msg = (String) info;
                RtcInfoRepository.getInstance().setUserApplyStatus(ApplyStatus.NO_APPLY);

                if (callback != null) callback.success(msg);
            }
        });
    }

    /**
     * 下台
     *
     * @param callback {@link Callback<RtcUserEntity>}
     */
    @Override
    public final void down(Callback<RtcUserEntity> callback) {
        if (!isOnStage()) {
            if (callback != null) callback.failed("你已下讲台！");
            return;
        }

        request("down", -1, new Callback() {
            @Override
            public final void failed(String msg) {
                if (callback != null) callback.failed(msg);
            }

            @Override
            public final void success(Object info) {
                // The status is reset before onDown runs, so any isOnStage check made from the
                // listener already reads false.
                RtcInfoRepository.getInstance().setUserApplyStatus(ApplyStatus.NO_APPLY);

                if (listener != null) {
                    RtcUserEntity rtcUserEntity = listener.onDown();
                    if (callback != null) callback.success(rtcUserEntity);
                }
            }
        });
    }

    /**
     * 打开摄像头
     */
    @Override
    public final void openVideo(Callback callback) {
        if (!isOnStage()) {
            if (callback != null) callback.failed("你未上讲台");
            return;
        }

        // The state numbers match the job values that RtcEventDispatcher reads from "rtc:media"
        // events: 1 opens video, 2 closes video, 3 opens audio, 4 closes audio.
        request("media", 1, new Callback() {
            @Override
            public final void failed(String msg) {
                if (callback != null) callback.failed(msg);
            }

            @Override
            public final void success(Object info) {
                if (listener != null) {
                    // Local video is switched only after the server has accepted the change. The
                    // entity the listener returns becomes the success value.
                    RtcUserEntity rtcUserEntity = listener.onSwitchVideo(true);
                    if (callback != null) callback.success(rtcUserEntity);
                }
            }
        });

    }

    /**
     * 关闭摄像头
     */
    @Override
    public final void closeVideo(Callback<RtcUserEntity> callback) {
        if (!isOnStage()) {
            if (callback != null) callback.failed("你未上讲台");
            return;
        }

        request("media", 2, new Callback() {
            @Override
            public final void failed(String msg) {
                if (callback != null) callback.failed(msg);
            }

            @Override
            public final void success(Object info) {
                if (listener != null) {
                    RtcUserEntity rtcUserEntity = listener.onSwitchVideo(false);
                    if (callback != null) callback.success(rtcUserEntity);
                }
            }
        });
    }

    /**
     * 打开音频
     */
    @Override
    public final void openAudio(Callback<RtcUserEntity> callback) {
        if (!isOnStage()) {
            if (callback != null) callback.failed("您未上讲台");
            return;
        }

        request("media", 3, new Callback() {
            @Override
            public final void failed(String msg) {
                if (callback != null) callback.failed(msg);
            }

            @Override
            public final void success(Object info) {
                if (listener != null) {
                    RtcUserEntity rtcUserEntity = listener.onSwitchAudio(true);
                    if (callback != null) callback.success(rtcUserEntity);
                }
            }
        });
    }

    /**
     * 关闭音频
     */
    @Override
    public final void closeAudio(Callback<RtcUserEntity> callback) {
        if (!isOnStage()) {
            if (callback != null) callback.failed("你未上讲台");
            return;
        }

        request("media", 4, new Callback() {
            @Override
            public final void failed(String msg) {
                if (callback != null) callback.failed(msg);
            }

            @Override
            public final void success(Object info) {
                if (listener != null) {
                    RtcUserEntity rtcUserEntity = listener.onSwitchAudio(false);

                    if (callback != null) callback.success(rtcUserEntity);
                }
            }
        });
    }

    /**
     * 调节整个SDK的信号输出
     *
     * @param volume 音量
     */
    @Override
    public final void adjustPlaybackSignalVolume(int volume) {
        // No-op without a listener. The volume is passed on unchanged, with no range check here.
        if (listener == null) return;

        listener.adjustPlaybackSignalVolume(volume);
    }

    /**
     * 操作大小画面
     */
    public final void swapVideo() {
        if (listener != null)
            listener.onSwapVideo();
    }

    /**
     * 发送HTTP请求
     *
     * @param job 动作
     */
    private void request(String job, int state, final Callback<String> callback) {
        // Shared by every stage and media action. It turns the HTTP result into a success or
        // failed call on the given callback.
        HttpApi.requestRtcAction(job, state, new ApiObserver() {
            @Override
            public final void onError(Throwable e) {
                // The base handler runs before the null check, so ApiObserver's own error handling
                // happens even when no callback was given.
                super.onError(e);
                if (callback == null) return;
                callback.failed(e.getMessage());
            }

            @Override
            public final void onNext(Object result) {
                // Assumes requestRtcAction emits a raw ResponseBody. Any other type throws
                // ClassCastException before the try block is reached.
                ResponseBody responseBody = (ResponseBody) result;
                super.onNext(responseBody);
                if (callback == null) return;
                try {
                    if (responseBody != null) {
                        // Reading the body or parsing invalid JSON throws, which is caught below
                        // and reported as failed with the exception message.
                        JSONObject object = new JSONObject(responseBody.string());
                        // optString turns a numeric 0 into "0", so both forms succeed. A missing
                        // code gives "" and is reported as failed. For example,
                        // {"code":0,"msg":"ok"} leads to success("ok"), and
                        // {"code":3,"msg":"busy"} leads to failed("busy").
                        String code = object.optString("code", "");
                        String msg = object.optString("msg", "");
                        if (code.equals("0")) callback.success(msg);
                        else callback.failed(msg);
                    } else callback.failed("response is null");
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.failed(e.getMessage());
                }
            }
        });
    }

    /**
     * 是否在讲台上
     */
    private static boolean isOnStage() {
        // Only ALLOW counts as on stage. APPLYING and NO_APPLY both return false.
        return ApplyStatus.ALLOW == RtcInfoRepository.getInstance().getUserApplyStatus();
    }

    /**
     * 操作自身状态监听器
     */
    public interface RtcControllerListener {
        /**
         * 切换摄像头状态回调
         *
         * @param isOpened {@link Boolean} 是否开启
         * @return {@link RtcUserEntity} 当前用户实体
         */
        RtcUserEntity onSwitchVideo(boolean isOpened);

        /**
         * 切换音频状态回调
         *
         * @param isOpened {@link Boolean} 是否开启
         * @return {@link RtcUserEntity} 当前用户实体
         */
        RtcUserEntity onSwitchAudio(boolean isOpened);

        /**
         * 切换大小画面
         */
        void onSwapVideo();

        /**
         * 下台操作
         *
         * @return {@link RtcUserEntity} 当前用户实体
         */
        RtcUserEntity onDown();

        /**
         * 调节整个SDK的信号输出
         *
         * @param volume 音量
         */
        void adjustPlaybackSignalVolume(int volume);
    }

    /**
     * 清空监听器
     */
    public final void clearListener() {
        // After this call, volume and swap requests are ignored, and media or down successes no
        // longer reach their callbacks.
        listener = null;
    }

    /**
     * 响应邀请消息
     *
     * @param type     响应类型
     * @param callback 操作结果回调
     */
    @Override
    public final void respondInvite(String type, Callback callback) {
        // Uses the same code/msg handling as request, but sends the response type through
        // requestRtcRespond. Stage state is not checked first.
        HttpApi.requestRtcRespond("respondInvite", type, new ApiObserver() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (callback == null) return;
                callback.failed(e.getMessage());
            }

            @Override
            public void onNext(Object resObj) {
                ResponseBody responseBody = (ResponseBody) resObj;
                super.onNext(responseBody);
                if (callback == null) return;
                try {
                    if (responseBody != null) {
                        JSONObject obj = new JSONObject(responseBody.string());
                        String code = obj.optString("code", "");
                        String msg = obj.optString("msg", "");
                        if (code.equals("0")) callback.success(msg);
                        else callback.failed(msg);
                    } else callback.failed("response is null");
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.failed(e.getMessage());
                }
            }
        });
    }
}
