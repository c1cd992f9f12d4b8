/*
 * Feeds JSON commands through WhiteboardCmdParser into a WhiteboardPresenterImpl and checks the
 * results in two ways: hasPageDrawData on the presenter's whiteboard view, and an operate listener
 * that collects every drawable passed to addDrawData. receive parses a command only when
 * isWhiteboardCmd accepts it. The second test encodes each drawable received with DrawJsonEncoder,
 * feeds that command back in, and requires both drawables to give the same encode() string.
 */
package com.zalrerex.sdk.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrerex.sdk.drawing.DrawJsonEncoder;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.listener.OnWhiteboardOperateListener;
import com.zalrerex.whiteboard.model.PageBean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhiteboardCmdParserTest {
    private WhiteboardPresenterImpl presenter;
    private WhiteboardCmdParser parser;
    private final List<CDrawable> received = new ArrayList<>();

    @Before
    public void setUp() {
        presenter = new WhiteboardPresenterImpl(RuntimeEnvironment.getApplication());
        parser = new WhiteboardCmdParser(presenter);
        // received is filled only through the listener set below, so the second test's counts
        // depend on every addDrawData reaching it.
        presenter.whiteboardView.startCallOperateListener(true);
        presenter.whiteboardView.setOnOperateListener(new OnWhiteboardOperateListener() {
            @Override
            public void addDrawData(int pageId, CDrawable data) {
                received.add(data);
            }

            @Override
            public void clearPage(int id) {
            }

            @Override
            public void clearPPT(int id, int page) {
            }

            @Override
            public void addWhiteBoard(int id, int page) {
            }

            @Override
            public void gotoPage(PageBean pageBean, int oldPage, boolean canScrollBack, float scrollX, float scrollY) {
            }
        });
    }

    /**
     * Commands that the parser does not accept are skipped without error.
     */
    private void receive(String cmd) throws Exception {
        JSONObject json = new JSONObject(cmd);
        if (parser.isWhiteboardCmd(json)) {
            parser.parse(json);
        }
    }

    @Test
    public void pageDrawAndClearCommandsReachTheBoard() throws Exception {
        receive("{\"t\":1,\"st\":\"12.0\",\"x\":\"7\",\"p\":10001,\"c\":\"|10001|0|0|0|0|16777215\"}");
        receive("{\"t\":18,\"st\":\"12.5\",\"x\":\"7\",\"p\":10001,\"c\":\"7_1|1|10|10|200|120|4|16711680|1\"}");
        assertTrue(presenter.whiteboardView.hasPageDrawData(10001));
        // The sender's undo: the same id, hidden.
        receive("{\"t\":18,\"st\":\"13\",\"x\":\"7\",\"p\":10001,\"c\":\"7_1|0|10|10|200|120|4|16711680|1\"}");
        assertFalse(presenter.whiteboardView.hasPageDrawData(10001));

        // A drawable is added to page 4, then the command after it, which carries no c field,
        // leaves the page with no draw data.
        receive("{\"t\":17,\"st\":\"14\",\"x\":\"7\",\"p\":4,\"c\":\"7_2|1|0|0|50|50|2|255|0.5\"}");
        receive("{\"t\":3,\"st\":\"15\",\"x\":\"7\",\"p\":4}");
        assertFalse(presenter.whiteboardView.hasPageDrawData(4));
        // Data that does not parse is dropped; camera commands are not the whiteboard's.
        receive("{\"t\":16,\"st\":\"16\",\"x\":\"7\",\"p\":4,\"c\":\"7_3|1|x\"}");
        assertFalse(presenter.whiteboardView.hasPageDrawData(4));
        assertFalse(parser.isWhiteboardCmd(new JSONObject("{\"t\":103,\"c\":\"\"}")));
    }

    @Test
    public void readsTheDrawJsonThatDrawJsonEncoderWrites() throws Exception {
        // Six commands, with t values 25, 18, 17, 16, 19 and 15, all on page 2 with distinct ids
        // 7_1 to 7_6. The last one carries percent-encoded text.
        String[] cmds = {
                "{\"t\":25,\"p\":2,\"c\":\"7_1|255|3|1|M,1,2,L,30,40,C,50,60,70,80|1\"}",
                "{\"t\":18,\"p\":2,\"c\":\"7_2|1|10|10|200|120|4|16711680|1\"}",
                "{\"t\":17,\"p\":2,\"c\":\"7_3|1|0|0|50|50|2|255|0.5\"}",
                "{\"t\":16,\"p\":2,\"c\":\"7_4|1|5|5|60|40|2|65280|1\"}",
                "{\"t\":19,\"p\":2,\"c\":\"7_5|1|0|0|100|100|3|0|1\"}",
                "{\"t\":15,\"p\":2,\"c\":\"7_6|a%7Cb+c|0|20|1|1|0.5,0,0,0.5,100,200|0\"}"};
        for (String cmd : cmds) {
            receive(cmd);
            CDrawable first = received.get(received.size() - 1);
            // The re-encoded command also goes through receive, so it must pass isWhiteboardCmd as
            // well.
            receive(DrawJsonEncoder.encodeDraw("7", 3, 1.5f, first));
            CDrawable second = received.get(received.size() - 1);
            assertEquals(cmd, first.encode(), second.encode());
        }
        // 12 is 6 commands times 2 receptions each, so every command and every re-encoding
        // produced exactly one addDrawData call.
        assertEquals(12, received.size());
    }
}
