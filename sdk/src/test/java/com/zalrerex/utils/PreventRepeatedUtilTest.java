package com.zalrerex.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreventRepeatedUtilTest {

    /** HtSdk.reload() is guarded by the "htsdk_reload" key: a second call at once is refused, other keys are not. */
    @Test
    public void repeatWithinIntervalIsRefusedPerKey() {
        assertTrue(PreventRepeatedUtil.canClickable("htsdk_reload"));
        assertFalse(PreventRepeatedUtil.canClickable("htsdk_reload"));
        assertTrue(PreventRepeatedUtil.canClickable("other_key"));
    }
}
