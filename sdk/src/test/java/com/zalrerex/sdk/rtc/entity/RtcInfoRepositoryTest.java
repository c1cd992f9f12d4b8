package com.zalrerex.sdk.rtc.entity;

import static org.junit.Assert.assertEquals;

import com.zalrerex.sdk.rtc.consts.ApplyStatus;
import com.zalrerex.sdk.rtc.consts.RtcConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtcInfoRepositoryTest {

    @After
    public void tearDown() {
        RtcInfoRepository.getInstance().release();
    }

    @Test
    public void autoUpKeepsThePreviousApplyStatus() {
        RtcInfoRepository repository = RtcInfoRepository.getInstance();
        assertEquals(ApplyStatus.NO_APPLY, repository.getUserApplyStatus());

        repository.setUserApplyStatus(ApplyStatus.APPLYING);
        assertEquals(ApplyStatus.APPLYING, repository.getUserApplyStatus());

        repository.release();
        repository = RtcInfoRepository.getInstance();
        repository.getRtcInfo().autoUp = RtcConfig.AUTO_UP;
        repository.setUserApplyStatus(ApplyStatus.APPLYING);
        assertEquals(ApplyStatus.NO_APPLY, repository.getUserApplyStatus());
    }
}
