/*
 * Read-only holder of one apply-list entry: the applicant's xid and the raw status string.
 */
package com.zalrerex.sdk.rtc.entity;

/**
 * 上麦申请列表项（初始化 usercamera.applyList），status 见 ApplyStatus.parse
 */
public class RtcApplyEntity {
    private String xid;
    private String status;

    public String getXid() {
        return xid;
    }

    public String getStatus() {
        return status;
    }
}
