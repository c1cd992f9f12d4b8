/*
 * Notice listener that MessageDispatcher calls with the NoticeEntity parsed from announce:notice.
 */
package com.zalrerex.sdk.event.dispatchEvent;

import com.zalrerex.sdk.module.NoticeEntity;

/**
 * 公告
 */
public interface HtDispatchNoticeListener extends BasicDispatchListener {
    void receiveNotice(NoticeEntity noticeEntity);
}
