package com.zalrerex.sdk.presenter;

import org.json.JSONObject;

/**
 * 直播音视频命令解析: turns the live video commands (by their t) into calls on the VideoDispatcher.
 * <ul>
 * <li>101 开启摄像头 → openCamera(); 102 关闭摄像头 → closeCamera().</li>
 * <li>103 视频流开始 (stream or streams, st, liveid): goes to startShareDesktopVideo while the live
 * mode is desktop share, else to cameraVideoStart.</li>
 * <li>151 切换直播模式: c is "from|to", 0 the camera stream and 2 desktop share. Switching to 2
 * makes the following 103 a desktop stream; switching away from 2 stops the desktop share.</li>
 * </ul>
 */
public class VideoCmdParser {
    static final int CAMERA_OPEN = 101;
    static final int CAMERA_CLOSE = 102;
    static final int VIDEO_START = 103;
    static final int SWITCH_LIVE_MODE = 151;
    private static final String DESKTOP_MODE = "2";

    private final VideoDispatcher dispatcher;
    private boolean desktopMode = false;

    public VideoCmdParser(VideoDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public boolean isVideoCmd(JSONObject data) {
        int t = data.optInt("t");
        return t == CAMERA_OPEN || t == CAMERA_CLOSE || t == VIDEO_START || t == SWITCH_LIVE_MODE;
    }

    public boolean isSwitchLiveModeCmd(JSONObject data) {
        return data.optInt("t") == SWITCH_LIVE_MODE;
    }

    public void parse(JSONObject data) {
        // RTC rooms have no video dispatcher.
        if (dispatcher == null) return;
        switch (data.optInt("t")) {
            case CAMERA_OPEN:
                dispatcher.openCamera();
                break;
            case CAMERA_CLOSE:
                dispatcher.closeCamera();
                break;
            case VIDEO_START:
                if (desktopMode) {
                    dispatcher.startShareDesktopVideo(data.toString());
                } else {
                    dispatcher.cameraVideoStart(data.toString());
                }
                break;
            case SWITCH_LIVE_MODE:
                String[] modes = data.optString("c", "").split("\\|");
                boolean toDesktop = modes.length == 2 && DESKTOP_MODE.equals(modes[1]);
                if (desktopMode && !toDesktop) {
                    dispatcher.stopShareDesktopVideo();
                }
                desktopMode = toDesktop;
                break;
            default:
                break;
        }
    }
}
