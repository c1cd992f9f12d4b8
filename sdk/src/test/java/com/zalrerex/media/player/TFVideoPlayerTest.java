/*
 * Checks that TFVideoPlayer asks a portal about its appId and accessKey before playing. When the
 * answer is a refusal, or no answer comes, it reports through ValidateFailListener and does not
 * play. The refusal helper points the shared PlayerConfig.portalUrl at a given address, starts a
 * source, and returns the reported code and message joined by a colon.
 */
package com.zalrerex.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalrerex.media.player.config.PlayerConfig;
import com.zalrerex.media.player.interfaces.ValidateFailListener;
import com.zalrerex.sdk.LiveRoomServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TFVideoPlayerTest {

    /** Plays a source with the portal at portalUrl; returns what ValidateFailListener got. */
    private static String refusal(String portalUrl) throws Exception {
        final String[] refusal = new String[1];
        // portalUrl is static, so each call changes it for every player created afterwards, in
        // this test and in later ones.
        PlayerConfig.portalUrl = portalUrl;
        TFVideoPlayer player = new TFVideoPlayer(RuntimeEnvironment.getApplication());
        player.setAppId("app").setAccessKey("key");
        player.setValidateFailListener(new ValidateFailListener() {
            @Override
            public void onValidataFail(int code, String msg) {
                refusal[0] = code + ":" + msg;
            }
        });

        player.setDataSource("http://127.0.0.1:8360/live/s_100.flv");
        LiveRoomServer.await(() -> refusal[0] != null);

        // A refused source must leave the player stopped; reporting the failure is not enough.
        assertFalse(player.isPlaying());
        player.release();
        return refusal[0];
    }

    @Test
    public void aSourceThePortalRefusesOrCannotBeAskedAboutIsNotPlayed() throws Exception {
        LiveRoomServer server = LiveRoomServer.standIn();
        try {
            assertEquals("10003:播放器授权校验未通过: appId/accessKey 无法验证", refusal(server.base + "/api/sdk/portal.php"));
        } finally {
            server.stop();
        }
        // freePort gives a port with nothing listening, so the request itself fails and code 10001
        // is reported instead.
        assertEquals("10001:校验请求失败", refusal("http://127.0.0.1:" + LiveRoomServer.freePort() + "/api/sdk/portal.php"));
    }
}
