package com.zalrerex.sdk.model.bean;

import android.graphics.Color;

/**
 * 翻页指令，'|' separated:
 * {path}|{pid}|{subPid}|{dealNum}|{scrollY}|{width}|{color}
 * <p>
 * A document page (pid up to 10000) shows the image {path}{pid}_{width}.jpg (its thumbnail is
 * {path}{pid}_{width}_s.jpg). A whiteboard page (pid above 10000) shows {color}, decimal RGB,
 * white when absent; with dealNum 10 its path is a picture laid over the page. dealNum 3 wipes
 * all drawing first. scrollY is in page units. Missing or non-numeric numbers count as 0.
 */
public class PageCmd {
    private String path;
    private int pid;
    private int subPid;
    private int dealNum;
    private float scrollY;
    private int width;
    private int colorValue = Color.WHITE;
    private String hd;

    public PageCmd(String cmd) {
        String[] f = cmd.split("\\|", -1);
        path = f[0];
        pid = (int) number(f, 1);
        subPid = (int) number(f, 2);
        dealNum = (int) number(f, 3);
        scrollY = number(f, 4);
        width = (int) number(f, 5);
        if (f.length > 6 && !f[6].isEmpty()) {
            colorValue = 0xFF000000 | (int) number(f, 6);
        }
    }

    private static float number(String[] f, int i) {
        try {
            return i < f.length ? Float.parseFloat(f[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getUrl() {
        return pid > 10000 ? path : path + pid + "_" + width + ".jpg";
    }

    public int getPid() {
        return pid;
    }

    public int getSubPid() {
        return subPid;
    }

    public int getDealNum() {
        return dealNum;
    }

    public float getScrollY() {
        return scrollY;
    }

    public int getColorValue() {
        return colorValue;
    }

    public String getHd() {
        return hd;
    }

    public void setHd(String hd) {
        this.hd = hd;
    }
}
