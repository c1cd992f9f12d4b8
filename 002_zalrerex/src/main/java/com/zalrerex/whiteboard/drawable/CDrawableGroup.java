package com.zalrerex.whiteboard.drawable;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Several drawables drawn as one, in order; the view keeps each page's drawables in one. A group
 * has no command format of its own: it is sent member by member.
 */
public class CDrawableGroup extends CDrawable {
    private final List<CDrawable> drawables = new CopyOnWriteArrayList<>();

    public CDrawableGroup() {
        super(-1);
    }

    public List<CDrawable> getDrawablesList() {
        return drawables;
    }

    /**
     * Replaces the member with the same id; a hidden drawable only removes it.
     */
    public void put(CDrawable drawable) {
        remove(drawable.getId());
        if (drawable.getIsShow()) {
            drawables.add(drawable);
        }
    }

    public void remove(String id) {
        for (CDrawable d : drawables) {
            if (d.getId().equals(id)) {
                drawables.remove(d);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        for (CDrawable d : drawables) {
            d.draw(canvas);
        }
    }

    @Override
    public String encode() {
        throw new UnsupportedOperationException("a group is sent member by member");
    }

    @Override
    public void decode(String encodeStr) throws IllegalArgumentException {
        throw new UnsupportedOperationException("a group is sent member by member");
    }
}
