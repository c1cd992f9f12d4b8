/*
 * Wraps another whiteboard operator and forwards each color, stroke width, text size, draw type,
 * undo and redo call to it. When the wrapped operator is null, each call is skipped.
 */
package com.zalrerex.sdk.rtc;

import android.support.annotation.ColorInt;

import com.zalrerex.whiteboard.presenter.draw.IWhiteBoardOperator;

public class WhiteBoardOperator implements IWhiteBoardOperator {

    /**
     * Set only in the constructor; a null delegate makes every method a no-op.
     */
    private IWhiteBoardOperator delegate;

    public WhiteBoardOperator(IWhiteBoardOperator delegate){
        this.delegate = delegate;
    }

    @Override
    public void setPaintColor(@ColorInt int color) {
        if(delegate == null) return;
        delegate.setPaintColor(color);
    }

    @Override
    public void setStrokeWidth(int width) {
        if(delegate == null) return;
        delegate.setStrokeWidth(width);
    }

    @Override
    public void setTextSize(int size) {
        if(delegate == null) return;
        delegate.setTextSize(size);
    }

    @Override
    public void setDrawType(int drawType) {
        if(delegate == null) return;
        delegate.setDrawType(drawType);
    }

    @Override
    public void undoDrawable() {
        if(delegate == null) return;
        delegate.undoDrawable();
    }

    @Override
    public void redoDrawable() {
        if(delegate == null) return;
        delegate.redoDrawable();
    }
}
