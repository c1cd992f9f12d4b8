/*
 * Checks that a new RtcController2 refuses down, openVideo and cancel when they don't fit the
 * apply state. The callback records either "success" or the failure message, and the test expects
 * three failures in call order. tearDown releases the shared repository because the ALLOW status
 * set here is kept on it.
 */
package com.zalrerex.sdk.rtc;

import static org.junit.Assert.assertEquals;

import com.zalrerex.sdk.event.Callback;
import com.zalrerex.sdk.rtc.consts.ApplyStatus;
import com.zalrerex.sdk.rtc.entity.RtcInfoRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtcController2Test {

    @After
    public void tearDown() {
        RtcInfoRepository.getInstance().release();
    }

    @Test
    public void stageStatusRefusesDownMediaAndCancelWithoutARequest() {
        final List<String> results = new ArrayList<>();
        Callback callback = new Callback() {
            @Override
            public void success(Object result) {
                results.add("success");
            }

            @Override
            public void failed(String msg) {
                results.add(msg);
            }
        };
        RtcController2 controller = new RtcController2();
        controller.down(callback);
        controller.openVideo(callback);
        // Only cancel runs after this status is set, and the test expects it to be refused too.
        RtcInfoRepository.getInstance().setUserApplyStatus(ApplyStatus.ALLOW);
        controller.cancel(callback);

        assertEquals(Arrays.asList("你已下讲台！", "你未上讲台", "你已上讲台！"), results);
    }
}
