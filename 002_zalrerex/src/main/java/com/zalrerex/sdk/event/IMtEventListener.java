package com.zalrerex.sdk.event;

import org.json.JSONObject;

/**
 * Sink for playback, layout and page events. LiveInSdk calls mediaStop() before reloading the
 * board and after load errors, and calls audioStart or cameraStart when a stream begins.
 */
public interface IMtEventListener {
    //通知加载进度
    void onLoadingProgress(int progress);

    //收到错误
    void onReceivedError(int errorCode, String description, String failingUrl);

    //全屏
    void onFullScreen();

    //恢复屏幕
    void onRestorScreen();

    //返回
    void goback();

    //停止播放
    void mediaStop();

    //视频停止
    void cameraStop();

    //视频开始
    void cameraStart(String streamUrl, String appid);

    //视频显示
    void cameraShow();

    //视频隐藏
    void cameraHide();

    //停止播放音频
    void audioStop();

    //开始播放音频
    void audioStart(String streamUrl, String appid);

    //继续播放
    void play();

    //暂停
    void pause();

    //跳转到指定位置
    void seekTo(int time);

    /**
     * Two dispatch forms: a whole JSON message here, or an event name with a separate payload
     * below.
     */
    void dispatchMessage(JSONObject data);

    void dispatchMessage(String evt, Object data);

    /**
     * 初始化
     * @param msg
     */
    void onInit(final JSONObject msg);

    /**
     * 初始化失败
     *
     * @param error
     */
    void onInitFail(String error);

    /**
     * 配置事件
     */
    public void config(int streamVolume, int streamOutVolume, int option_bg,
                       int option_type, int source_fill_mode, int renderingMode,
                       String camera_id, String camera_name, String audioInDev,
                       String audioIndevID, String audioOutDev, int audioOutDevID);

    /**
     * 开始桌面共享
     * @param wsAddress
     */
    void startShareDesktop(String wsAddress);

    /**
     * 停止桌面共享
     */
    void stopShareDesktop();

    /**
     * 执行web端方法回调
     * @param funcName 方法名
     * @param msg json数据
     */
    void call(String funcName, JSONObject msg);
}
