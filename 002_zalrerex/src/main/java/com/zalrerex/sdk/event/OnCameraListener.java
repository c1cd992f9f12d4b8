package com.zalrerex.sdk.event;

/**
 * 摄像头监听（VideoViewPresenterImpl.setOnCameraListener 不保存它）
 */
public interface OnCameraListener {
}
