/*
 * Checks that TipVideoDataTransfer turns the tipVideoData of a playback answer into back-to-back
 * VideoInfo segments in milliseconds, and that it reports the skip flag and the summed duration.
 */
package com.zalrerex.sdk.presenter.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zalrerex.sdk.model.bean.PlaybackInfoBean;
import com.zalrerex.sdk.module.VideoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TipVideoDataTransferTest {

    @Test
    public void tipVideosOfThePlaybackAnswerBecomeConsecutiveSegments() {
        // Two ads of 5 and 10 seconds; the second has two addresses.
        String answer = "{\"type\":3,\"data\":{\"id\":\"900\",\"type\":-1},\"tipVideoData\":{\"enable\":1,"
                + "\"config\":{\"tipVideoSkip\":{\"enable\":1}},\"videoList\":["
                + "{\"duration\":\"5\",\"url\":[\"http://127.0.0.1/ad1.mp4\"]},"
                + "{\"duration\":\"10\",\"url\":[\"http://127.0.0.1/ad2.mp4\",\"http://127.0.0.1/ad2b.mp4\"]}]}}";
        PlaybackInfoBean bean = new Gson().fromJson(answer, PlaybackInfoBean.class);

        TipVideoDataTransfer transfer = new TipVideoDataTransfer(bean.tipVideoData);

        List<VideoInfo> videos = transfer.getVideoInfoList();
        assertTrue(transfer.isSkipAd());
        // 5 s + 10 s = 15000 ms.
        assertEquals(15000, transfer.getTotalDuration());
        // Index 0: the second segment starts at its first address.
        assertEquals(0, videos.get(1).getCurrentIndex());
        // The second ad starts where the first ends, 5000, and ends at 5000 + 10000 = 15000.
        assertEquals(5000, videos.get(1).getStartTime());
        assertEquals(15000, videos.get(1).getEndTime());
        assertEquals(Arrays.asList("http://127.0.0.1/ad2.mp4", "http://127.0.0.1/ad2b.mp4"), videos.get(1).getUrlList());
    }
}
