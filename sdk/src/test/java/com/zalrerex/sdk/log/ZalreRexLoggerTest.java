package com.zalrerex.sdk.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZalreRexLoggerTest {

    /** The console config prints lines at or above its level and nothing once disabled. */
    @Test
    public void consolePrintsOnlyAtOrAboveLevel() {
        ZalreRexLogger.setLogEnable(true);
        ZalreRexLogger.setLogLevel(ZalreRexLogger.LogLevel.WARN);
        ZalreRexLogger.i("info line");
        ZalreRexLogger.w("warn line");
        ZalreRexLogger.e("error line");
        ZalreRexLogger.setLogEnable(false);
        ZalreRexLogger.f("after disable");

        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogPrinterFactory.TAG)) {
            messages.add(item.msg);
        }
        assertEquals(2, messages.size());
        assertEquals("warn line", messages.get(0));
        assertEquals("error line", messages.get(1));
        ZalreRexLogger.release();
    }
}
