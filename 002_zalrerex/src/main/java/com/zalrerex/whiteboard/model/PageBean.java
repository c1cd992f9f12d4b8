package com.zalrerex.whiteboard.model;

import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CDrawableGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the whiteboard: its background, scroll position and drawables, and the undo/redo
 * history of the drawables this user drew on it.
 */
public class PageBean {
    public final int pid;
    public String url;
    public int color;
    public float scrollY;
    public final CDrawableGroup drawables = new CDrawableGroup();
    public final List<CDrawable> undoList = new ArrayList<>();
    public final List<CDrawable> redoList = new ArrayList<>();

    public PageBean(int pid) {
        this.pid = pid;
    }
}
