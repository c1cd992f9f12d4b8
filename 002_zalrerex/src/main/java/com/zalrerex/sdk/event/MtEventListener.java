/*
 * No-op implementation of IMtEventListener: every callback has an empty body, so a subclass
 * overrides only the events it needs and all others are dropped.
 */
package com.zalrerex.sdk.event;

import org.json.JSONObject;

/**
 * [消息通知类]
 */
public class MtEventListener implements IMtEventListener {

    //初始化成功
    @Override
    public void onInit(JSONObject msg) { }

    //初始化失败
    @Override
    public void onInitFail(String error) { }

    //通知加载进度
    @Override
    public void onLoadingProgress(int progress) {}

    //收到错误
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {}

    //全屏
    @Override
    public void onFullScreen() {}

    //恢复屏幕
    @Override
    public void onRestorScreen() {}

    //返回
    @Override
    public void goback() { }

    //停止播放
    @Override
    public void mediaStop() { }

    //视频停止
    @Override
    public void cameraStop() { }

    //视频开始
    @Override
    public void cameraStart(String streamUrl, String appid) { }

    //音频停止
    @Override
    public void audioStop() { }

    //音频播放
    @Override
    public void audioStart(String streamUrl, String appid) { }

    //继续播放
    @Override
    public void play() { }

    //暂停
    @Override
    public void pause() { }

    //跳转到指定位置
    @Override
    public void seekTo(int time) { }

    /**
     * Both dispatchMessage overloads ignore their input, so a subclass that handles dispatched
     * messages must override the overload its caller uses.
     */
    @Override
    public void dispatchMessage(JSONObject data) {
    }

    /**
     * All device and rendering settings passed here are discarded unless a subclass overrides this
     * method.
     */
    @Override
    public void config(int streamVolume, int streamOutVolume, int option_bg, int option_type, int source_fill_mode, int renderingMode, String camera_id, String camera_name, String audioInDev, String audioIndevID, String audioOutDev, int audioOutDevID) {

    }

    /**
     * Desktop share start and stop requests have no effect unless overridden.
     */
    @Override
    public void startShareDesktop(String wsAddress) {

    }

    @Override
    public void stopShareDesktop() {

    }

    /**
     * Camera show and hide notifications are dropped here.
     */
    @Override
    public void cameraShow() {

    }

    @Override
    public void cameraHide() {

    }

    @Override
    public void dispatchMessage(String event, Object data) {

    }

    /**
     * Named calls from the web side, with their JSON payload, are ignored unless a subclass
     * overrides this method.
     */
    @Override
    public void call(String funcName, JSONObject data) {
    }
}
