package com.zalrerex.whiteboard.listener;

import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.model.PageBean;

/**
 * 白板操作回调。Local drawing, undo and redo always arrive at addDrawData (an undone drawable
 * arrives hidden). Operations the view receives from commands are reported only after
 * WhiteBoardView.startCallOperateListener(true).
 */
public interface OnWhiteboardOperateListener {
    void addDrawData(int pageId, CDrawable data);

    void clearPage(int id);

    void clearPPT(int id, int page);

    void addWhiteBoard(int id, int page);

    void gotoPage(PageBean pageBean, int oldPage, boolean canScrollBack, float scrollX, float scrollY);
}
