package com.zalrerex.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrerex.media.player.interfaces.ValidateFailListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TFVideoPlayerTest {

    @Test
    public void aSourceThePortalCannotValidateIsRefusedAndNotPlayed() {
        final String[] refusal = new String[1];
        TFVideoPlayer player = new TFVideoPlayer(RuntimeEnvironment.getApplication());
        player.setAppId("app").setAccessKey("key");
        player.setValidateFailListener(new ValidateFailListener() {
            @Override
            public void onValidataFail(int code, String msg) {
                refusal[0] = code + ":" + msg;
            }
        });

        player.setDataSource("http://127.0.0.1:8360/live/s_100.flv");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("10003:播放器授权校验未通过: appId/accessKey 无法验证", refusal[0]);
        assertFalse(player.isPlaying());
        player.release();
    }
}
