package tv.danmaku.ijk.media.widget.media;

import android.content.Context;
import android.view.TextureView;

/**
 * Stand-in for ijkplayer's TextureRenderView: the TextureView that the player draws on. The
 * stand-in player draws no frames, so the view stays empty and has no video size to fit; the
 * aspect-ratio mode is only recorded and a new layout requested.
 */
public class TextureRenderView extends TextureView {
    private int aspectRatio;

    public TextureRenderView(Context context) {
        super(context);
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }
}
