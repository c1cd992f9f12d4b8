package com.zalrerex.sdk.presenter;

/**
 * Receives the whiteboard commands that WhiteboardCmdParser reads.
 */
public interface WhiteboardDispatcher {
    /**
     * @param url the page command (PageCmd format)
     * @param hd  "t" when the page's drawing may still have to be fetched, else "f"
     */
    void gotoPage(String url, String hd);

    /** @param url the page image url */
    void preloadPage(String url);

    /** Wipes the drawing of the page shown */
    void clearPage();

    void clearPageDraw(int page);

    void clearAllDraw();

    /** @param type the command's t, data its c */
    void addDrawData(int page, int type, String data);

    /** @param imgUrl the image data (CBitmap format) */
    void addImageData(int pageId, String imgUrl);
}
