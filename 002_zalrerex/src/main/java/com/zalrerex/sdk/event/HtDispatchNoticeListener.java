/*
 * Listener that receives an announcement notice as a NoticeEntity.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.NoticeEntity;

/**
 * 公告监听
 */
public interface HtDispatchNoticeListener {
    void receiveNotice(NoticeEntity noticeEntity);
}
