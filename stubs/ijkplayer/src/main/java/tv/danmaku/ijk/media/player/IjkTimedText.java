package tv.danmaku.ijk.media.player;

/**
 * Stand-in for ijkplayer's IjkTimedText: one timed-text entry of a stream. The stand-in player
 * reads no stream content, so it never produces one.
 */
public final class IjkTimedText {
    private final String text;

    public IjkTimedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
