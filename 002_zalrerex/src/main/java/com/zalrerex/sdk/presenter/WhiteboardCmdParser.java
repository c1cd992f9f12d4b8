package com.zalrerex.sdk.presenter;

import com.zalrerex.sdk.model.bean.PageCmd;

import org.json.JSONObject;

/**
 * 白板指令解析。A whiteboard command is {t, st, x, p, c}: t the type, st the time, x the sender,
 * p the page and c the content.
 * <ul>
 * <li>t 1 翻页: c a page command (PageCmd), optional hd "t"/"f"</li>
 * <li>t 2 预加载: c a page command</li>
 * <li>t 3 擦除第 p 页涂鸦, t 4 擦除全部涂鸦, t 5 擦除当前页</li>
 * <li>t 15 文字, 16 椭圆, 17 矩形, 18 直线, 19 箭头, 25 线条 (drawing/DrawTypeCodes): c the shape</li>
 * <li>t 21 图片: c the image data</li>
 * </ul>
 */
public class WhiteboardCmdParser {
    public static final int PAGE = 1, PRELOAD = 2, CLEAR_PAGE_DRAW = 3, CLEAR_ALL_DRAW = 4, CLEAR_PAGE = 5;
    public static final int IMAGE = 21;

    private WhiteboardDispatcher dispatcher;

    public WhiteboardCmdParser(WhiteboardDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public boolean isWhiteboardCmd(JSONObject json) {
        int t = json.optInt("t", -1);
        return (t >= PAGE && t <= CLEAR_PAGE) || t == IMAGE || DrawFactory.isDrawType(t);
    }

    /**
     * Hands the command to the dispatcher. Does nothing after release.
     */
    public void parse(JSONObject json) {
        if (dispatcher == null || !isWhiteboardCmd(json)) {
            return;
        }
        int t = json.optInt("t");
        int p = json.optInt("p");
        String c = json.optString("c");
        switch (t) {
            case PAGE:
                dispatcher.gotoPage(c, json.optString("hd", "f"));
                break;
            case PRELOAD:
                dispatcher.preloadPage(new PageCmd(c).getUrl());
                break;
            case CLEAR_PAGE_DRAW:
                dispatcher.clearPageDraw(p);
                break;
            case CLEAR_ALL_DRAW:
                dispatcher.clearAllDraw();
                break;
            case CLEAR_PAGE:
                dispatcher.clearPage();
                break;
            case IMAGE:
                dispatcher.addImageData(p, c);
                break;
            default:
                dispatcher.addDrawData(p, t, c);
                break;
        }
    }

    public void clearPage() {
        if (dispatcher != null) {
            dispatcher.clearPage();
        }
    }

    public void release() {
        dispatcher = null;
    }
}
