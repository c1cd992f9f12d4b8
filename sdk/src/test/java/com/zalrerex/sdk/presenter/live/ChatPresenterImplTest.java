/*
 * Passes three chat:send commands to ChatPresenterImpl.messageHandler in a single call, and checks
 * that only the one whose chat.enable is 1 reaches the listener. A command with chat.enable set to
 * 0 and one with no chat object are both dropped.
 */
package com.zalrerex.sdk.presenter.live;

import static org.junit.Assert.assertEquals;

import com.zalrerex.sdk.config.MtConfig;
import com.zalrerex.sdk.event.HtDispatchChatMessageListener;
import com.zalrerex.sdk.module.ChatEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatPresenterImplTest {

    @Test
    public void onlyMessagesWithChatEnableAreDelivered() throws Exception {
        // MtConfig.xid is static and differs from every sender's xid (7, 8, 9). It is set back to
        // "" at the end.
        MtConfig.xid = "1";
        final List<ChatEntity> received = new ArrayList<>();
        ChatPresenterImpl presenter = new ChatPresenterImpl(RuntimeEnvironment.getApplication());
        presenter.setOnDispatchChatListener(new HtDispatchChatMessageListener() {
            @Override
            public void receiveChatMessage(ChatEntity chatEntity) {
                received.add(chatEntity);
            }
        });

        presenter.messageHandler(
                new JSONObject("{\"cmd\":\"chat:send\",\"args\":{\"xid\":7,\"msg\":\"hi\",\"chat\":{\"enable\":1}}}"),
                new JSONObject("{\"cmd\":\"chat:send\",\"args\":{\"xid\":8,\"msg\":\"hidden\",\"chat\":{\"enable\":0}}}"),
                new JSONObject("{\"cmd\":\"chat:send\",\"args\":{\"xid\":9,\"msg\":\"no chat object\"}}"));

        assertEquals(1, received.size());
        // The single delivered message is the one from xid 7, the only command with chat.enable
        // set to 1.
        assertEquals(7, received.get(0).getXid());
        presenter.destroy();
        MtConfig.xid = "";
    }
}
