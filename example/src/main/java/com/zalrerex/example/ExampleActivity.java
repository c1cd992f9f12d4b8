/*
 * Activity that builds a whiteboard-over-video layout and reads the token and the playback flag
 * from its intent. It initializes the SDK singleton in playback or live mode and then registers
 * listeners that only log what the SDK reports, plus a flower on class start and a chat line on
 * connect. Its lifecycle callbacks forward to the SDK, and onDestroy releases it.
 */
package com.zalrerex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalrerex.sdk.HtSdk;
import com.zalrerex.sdk.consts.TFMode;
import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.event.HtDispatchFlowerListener;
import com.zalrerex.sdk.event.LiveInListener;
import com.zalrerex.sdk.event.OnSocketConnectListener;
import com.zalrerex.sdk.event.PlaybackListener;
import com.zalrerex.sdk.module.PlaybackInfo;
import com.zalrerex.sdk.module.RoomInfo;

/**
 * The example app's one screen: the class of the token it is started with, live or its recording.
 * It hands the SDK a whiteboard and a video container and logs what the SDK reports.
 */
public class ExampleActivity extends Activity {
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_PLAYBACK = "playback";

    /**
     * The SDK singleton, shared by every instance of this activity.
     */
    private final HtSdk sdk = HtSdk.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout whiteboard = new FrameLayout(this);
        FrameLayout video = new FrameLayout(this);
        // Zero heights with weights 3 and 1 split the screen vertically: three quarters
        // whiteboard, one quarter video.
        root.addView(whiteboard, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3));
        root.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        String token = getIntent().getStringExtra(EXTRA_TOKEN);
        sdk.setOnErrorListener((code, msg) -> log("error " + code + ": " + msg));
        // A missing EXTRA_PLAYBACK extra means live mode.
        if (getIntent().getBooleanExtra(EXTRA_PLAYBACK, false)) {
            sdk.init(this, whiteboard, video, token, TFMode.PLAYBACK_NORMAL);
            sdk.setPlaybackListener(new PlaybackListener() {
                public void initSuccess() {
                    // Playback info is read inside initSuccess rather than right after init.
                    PlaybackInfo info = sdk.getPlaybackInfo();
                    log("playback: class " + info.getLiveId() + ", " + info.getDurationLong() + " s");
                }
                public void onInitFail(String msg) { log("playback init failed: " + msg); }
                public void onConnectNetFail() { log("no network"); }
                public void onLocalDataLost(String msg) { log("local data lost: " + msg); }
            });
            sdk.setUpdatePlayTimeListener(time -> log("playback position: " + time + " s"));
        } else {
            sdk.init(this, whiteboard, video, token, TFMode.LIVE_NORMAL);
            sdk.setLiveListener(new LiveInListener() {
                public void onLaunch() {
                    // Room info is read inside onLaunch rather than right after init.
                    RoomInfo room = sdk.getRoomInfo();
                    log("room: " + room.getLiveTitle() + ", teacher " + room.getZhuBo().getNickname());
                }
                public void onInitFail(String msg) { log("live init failed: " + msg); }
                public void onConnectNetFail() { log("no network"); }
                public void onVideoStart() { log("video started"); }
                public void onVideoStop() { log("video stopped"); }
                public void onLiveStart() {
                    log("class started");
                    // Sends one flower each time the class starts; the flower listener registered
                    // below logs what the SDK reports about flowers.
                    sdk.sendFlower();
                }
                public void onLiveStop() { log("class over"); }
                public void memberKick() { log("kicked out"); }
                public void memberForceout() { log("signed in elsewhere"); }
            });
            sdk.addSocketConnectionListener(new OnSocketConnectListener() {
                public void onConnect() {
                    log("connected to the room");
                    // Sends one chat message per connection on the "chat:send" event with a JSON
                    // body; the callback logs the acknowledgement or the failure message.
                    sdk.emit("chat:send", "{\"msg\":\"老师好，我来上课了\"}", new Callback<Object>() {
                        public void success(Object ack) { log("chat sent"); }
                        public void failed(String msg) { log("chat failed: " + msg); }
                    });
                }
                public void onDisconnect() { log("disconnected"); }
            });
            sdk.setHtDispatchChatMessageListener(chat -> log("chat received: " + chat.getXid() + " (" + chat.getRole() + "): " + chat.getMsg()));
            sdk.setHtDispatchRoomMemberNumListener(total -> log("members online: " + total));
            sdk.setHtDispatchFlowerListener(new HtDispatchFlowerListener() {
                public void sendFlowerSuccess(String data) { log("flower sent: " + data); }
                public void setFlowerNum(int num) { log("flowers left: " + num); }
                public void setFlowerLeftTime(int leftTime) { log("next flower in " + leftTime + " s"); }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onResume();
    }

    @Override
    protected void onPause() {
        // The SDK pauses before the activity and resumes after it, so it runs only while the
        // activity is fully resumed.
        sdk.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        sdk.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The singleton is released with this activity; Launcher then opens a new activity, which
        // calls init again.
        sdk.release();
        super.onDestroy();
    }

    /**
     * Static so Launcher can print its own lines with the same [example] prefix on standard
     * output.
     */
    static void log(String line) {
        System.out.println("[example] " + line);
    }
}
