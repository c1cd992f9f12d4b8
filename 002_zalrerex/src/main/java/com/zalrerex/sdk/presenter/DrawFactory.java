package com.zalrerex.sdk.presenter;

import com.zalrerex.sdk.drawing.DrawTypeCodes;
import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CFigure;
import com.zalrerex.whiteboard.drawable.CPath;
import com.zalrerex.whiteboard.drawable.CText;

/**
 * Builds the drawable a draw command carries. Types are the protocol codes of DrawTypeCodes
 * (drawable types 0 to 5; images, type 6, go through CBitmap).
 */
class DrawFactory {

    static boolean isDrawType(int code) {
        return drawableType(code) >= 0;
    }

    /**
     * @return null for an unknown type or data that does not parse
     */
    static CDrawable createPageDrawable(int type, String data) {
        int drawType = drawableType(type);
        CDrawable drawable = drawType == 0 ? new CPath() : drawType == 5 ? new CText()
                : drawType > 0 ? new CFigure(drawType) : null;
        if (drawable == null) {
            return null;
        }
        try {
            drawable.decode(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return drawable;
    }

    private static int drawableType(int code) {
        for (int drawType = 0; drawType <= 5; drawType++) {
            if (code != 0 && DrawTypeCodes.toProtocolCode(drawType) == code) {
                return drawType;
            }
        }
        return -1;
    }
}
