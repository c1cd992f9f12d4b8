/*
 * Chat listener that MessageDispatcher calls; it takes the livein ChatEntity and extends
 * BasicDispatchListener.
 */
package com.zalrerex.sdk.event.dispatchEvent;

import com.zalrerex.sdk.module.livein.ChatEntity;

/**
 * 聊天消息
 */
public interface HtDispatchChatMessageListener extends BasicDispatchListener {
    void receiveChatMessage(ChatEntity chatEntity);
}
