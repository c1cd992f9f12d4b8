package com.zalrerex.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreventRepeatedUtilTest {

    /** A second call with one key at once is refused, other keys are not (HtSdk.reload() is guarded so). */
    @Test
    public void repeatWithinIntervalIsRefusedPerKey() {
        assertTrue(PreventRepeatedUtil.canClickable("repeat_test"));
        assertFalse(PreventRepeatedUtil.canClickable("repeat_test"));
        assertTrue(PreventRepeatedUtil.canClickable("other_key"));
    }
}
