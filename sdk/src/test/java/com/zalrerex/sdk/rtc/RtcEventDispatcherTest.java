/*
 * Feeds socket events straight into RtcEventDispatcher as a name and a JSON body, with the current
 * user set to xid 7, and logs each listener call as a string. The expected list shows which events
 * reach the user, media and draw-power listeners, which are dropped, and with what arguments.
 * MtConfig.xid is static, so tearDown resets it.
 */
package com.zalrerex.sdk.rtc;

import static org.junit.Assert.assertEquals;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.rtc.entity.RtcUserEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtcEventDispatcherTest {
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        MtConfig.xid = "";
    }

    @Test
    public void socketEventsReachUserMediaAndDrawPowerListeners() throws Exception {
        MtConfig.xid = "7";
        RtcEventDispatcher dispatcher = new RtcEventDispatcher();
        dispatcher.setUserListener(new RtcEventDispatcher.UserListener() {
            @Override
            public void onUp(boolean flag, RtcUserEntity e) {
                calls.add("up:" + flag + ":" + e.getXid());
            }

            @Override
            public void onDown(boolean flag, RtcUserEntity e) {
                calls.add("down:" + flag + ":" + e.getXid());
            }

            @Override
            public void onKicked(boolean flag, RtcUserEntity e) {
                calls.add("kick:" + flag + ":" + e.getXid());
            }
        });
        dispatcher.setMediaListener(new RtcEventDispatcher.MediaListener() {
            @Override
            public void onOpenVideo(int xid, boolean flag, int status) {
                calls.add("openVideo:" + xid + ":" + status);
            }

            @Override
            public void onCloseVideo(int xid, boolean flag, int status) {
                calls.add("closeVideo:" + xid + ":" + status);
            }

            @Override
            public void onOpenAudio(int xid, boolean flag, int status) {
                calls.add("openAudio:" + xid + ":" + status);
            }

            @Override
            public void onCloseAudio(int xid, boolean flag, int status) {
                calls.add("closeAudio:" + xid + ":" + status);
            }
        });
        dispatcher.setDrawPowerListener((xid, status, flag) -> calls.add("power:" + xid + ":" + status + ":" + flag));

        // In the expected list, flag is false with xid 9 and true with the current user 7, as in
        // the later kick.
        dispatcher.dispatchEvent("rtc:up", new JSONObject("{\"xid\":9,\"video\":11}"));
        // Job 4 with status 1 for user 9 is expected to arrive as onCloseAudio with status 1.
        dispatcher.dispatchEvent("rtc:media", new JSONObject("{\"xid\":9,\"job\":4,\"status\":1}"));
        // the current user's own switch (status 10/11) is not dispatched again
        dispatcher.dispatchEvent("rtc:media", new JSONObject("{\"xid\":7,\"job\":2,\"status\":10}"));
        // Expected as a draw-power call with xid 9, status 1 and flag true.
        dispatcher.dispatchEvent("rtc:power", new JSONObject("{\"xid\":9,\"job\":1}"));
        // the current user going down only loses the pen
        dispatcher.dispatchEvent("rtc:down", new JSONObject("{\"xid\":7}"));
        // The current user's kick is expected to produce a draw-power call with xid -1, status 2
        // and flag false, the same as the down before it, followed by onKicked with flag true.
        dispatcher.dispatchEvent("rtc:kick", new JSONObject("{\"xid\":7}"));
        // invite events without a body are dropped, as the others are
        dispatcher.dispatchEvent("rtc:invite", null);
        dispatcher.dispatchEvent("rtc:respondinvite", null);

        // Six calls, in dispatch order. Neither the current user's down nor its own media switch
        // produces an onDown or media call.
        assertEquals(Arrays.asList("up:false:9", "closeAudio:9:1", "power:9:1:true",
                "power:-1:2:false", "power:-1:2:false", "kick:true:7"), calls);
    }
}
