/*
 * Maps the apply text of an RTC mic request to an int state: null or empty gives NO_APPLY, "allow"
 * gives ALLOW, and any other text gives APPLYING.
 */
package com.zalrerex.sdk.rtc.consts;

import android.text.TextUtils;

/**
 * Rtc上麦/下麦 申请状态
 */
public class ApplyStatus {
    //未上麦
    public final static int NO_APPLY = 0;

    //申请上麦中
    public final static int APPLYING = 1;

    //上麦成功
    public final static int ALLOW = 2;

    public static int parse(String apply) {
        if (TextUtils.isEmpty(apply)) {
            return NO_APPLY;
        }

        //allow:直接上麦
        if ("allow".equals(apply)) {
            return ALLOW;
        }
        return APPLYING;
    }
}
