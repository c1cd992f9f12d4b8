/*
 * Forwards playback whiteboard command strings to a WhiteboardCmdParser on the UI thread.
 * receiverCmd parses the JSON on the calling thread and posts the parser call through
 * HandlerUtil.runOnUiThread; clearPage is posted the same way.
 */
package com.zalrerex.sdk.presenter.playback;

import android.text.TextUtils;

import com.zalrerex.sdk.presenter.WhiteboardCmdParser;
import com.zalrerex.utils.HandlerUtil;

import org.json.JSONObject;

public class PlaybackCmdDispatcher {
    private WhiteboardCmdParser parser;

    public PlaybackCmdDispatcher(WhiteboardCmdParser parser) {
        this.parser = parser;
    }

    /**
     * Text that is not valid JSON is logged and nothing is posted; the parser only receives
     * objects that isWhiteboardCmd accepts.
     */
    public void receiverCmd(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        try {
            final JSONObject json = new JSONObject(message);
            json.optString("t");
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The null check covers release running between posting and running.
                    if (parser != null && parser.isWhiteboardCmd(json)) {
                        parser.parse(json);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearPage() {
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (parser != null) {
                    parser.clearPage();
                }
            }
        });
    }

    /**
     * After release, posted work and later calls do nothing, because parser is null.
     */
    public void release() {
        if (parser != null) {
            parser.release();
            parser = null;
        }
    }
}
