package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), the FFmpeg-based native
 * player. It decodes nothing: it "plays" a URL by checking that the URL can be opened and then
 * advancing a clock.
 * <ul>
 * <li>prepareAsync() checks the source on a background thread: http(s) must answer a GET with a
 * status below 400; rtmp, rtsp and other schemes with a host must accept a TCP connection (default
 * port 1935, rtsp 554); file:// URLs and plain paths must be existing files. An empty URL, an
 * unknown host, a refused connection, an error status or a missing file ends in
 * onError(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO).</li>
 * <li>The duration is the URL's {@code duration} query parameter in seconds. Without one it is 0,
 * as ijkplayer reports for a live stream: the source has no end.</li>
 * <li>While started, the position advances with the clock (SystemClock.uptimeMillis) times the
 * speed; at the duration, if there is one, the player stops and reports completion.</li>
 * </ul>
 * Every listener is called on the main Looper.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final int TIMEOUT_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Uri uri;
    private Map<String, String> headers;
    private boolean prepared;
    private boolean released;
    private boolean renderingStarted;
    private long durationMs;
    private long positionMs;        // position when startedAt was taken
    private long startedAt = -1;    // uptime of the last start; -1 while not advancing
    private float speed = 1f;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnSeekCompleteListener onSeekCompleteListener;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            startedAt = -1;
            if (onCompletionListener != null) onCompletionListener.onCompletion(IjkMediaPlayer.this);
        }
    };

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
    }

    @Override
    public void prepareAsync() {
        final Uri source = uri;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean opened = canOpen(source);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) return;
                        if (!opened) {
                            if (onErrorListener != null) {
                                onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                            }
                            return;
                        }
                        prepared = true;
                        durationMs = durationOf(source);
                        positionMs = 0;
                        if (onPreparedListener != null) onPreparedListener.onPrepared(IjkMediaPlayer.this);
                    }
                });
            }
        }, "ijk-stub-prepare").start();
    }

    private boolean canOpen(Uri source) {
        if (source == null || TextUtils.isEmpty(source.toString())) return false;
        String scheme = source.getScheme();
        try {
            // A path is a local file, whatever Uri makes of the colons in it.
            if (scheme == null || "file".equals(scheme) || source.toString().startsWith("/")) {
                return new File("file".equals(scheme) ? source.getPath() : source.toString()).isFile();
            }
            if ("http".equals(scheme) || "https".equals(scheme)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source.toString()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                try {
                    return connection.getResponseCode() < 400;
                } finally {
                    connection.disconnect();
                }
            }
            if (TextUtils.isEmpty(source.getHost())) return false;
            int port = source.getPort() > 0 ? source.getPort() : ("rtsp".equals(scheme) ? 554 : 1935);
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(source.getHost(), port), TIMEOUT_MS);
                return true;
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static long durationOf(Uri source) {
        try {
            String seconds = source.getQueryParameter("duration");
            if (!TextUtils.isEmpty(seconds)) return (long) (Double.parseDouble(seconds) * 1000);
        } catch (RuntimeException e) {
            // an opaque URI or a value that is no number: no known end
        }
        return 0;
    }

    @Override
    public void start() {
        if (!prepared || startedAt >= 0) return;
        // Like MediaPlayer, a start after completion plays again from the beginning.
        if (durationMs > 0 && positionMs >= durationMs) positionMs = 0;
        startedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
        if (!renderingStarted) {
            renderingStarted = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released && onInfoListener != null) {
                        onInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                }
            });
        }
    }

    @Override
    public void pause() {
        positionMs = getCurrentPosition();
        startedAt = -1;
        handler.removeCallbacks(completion);
    }

    @Override
    public void stop() {
        pause();
        prepared = false;
    }

    @Override
    public void release() {
        stop();
        released = true;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void seekTo(long msec) {
        if (!prepared) return;
        positionMs = Math.max(0, durationMs > 0 ? Math.min(msec, durationMs) : msec);
        if (startedAt >= 0) {
            startedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released && onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
            }
        });
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (durationMs <= 0) return;
        long remaining = durationMs - getCurrentPosition();
        handler.postDelayed(completion, (long) Math.ceil(remaining / speed));
    }

    @Override
    public long getCurrentPosition() {
        if (startedAt < 0) return positionMs;
        long position = positionMs + (long) ((SystemClock.uptimeMillis() - startedAt) * speed);
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    @Override
    public long getDuration() {
        return prepared ? durationMs : 0;
    }

    @Override
    public boolean isPlaying() {
        return startedAt >= 0;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // The stand-in has no audio output to set.
    }

    public void setSpeed(float speed) {
        if (speed <= 0) return;
        positionMs = getCurrentPosition();
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis();
        this.speed = speed;
        if (startedAt >= 0) scheduleCompletion();
    }

    /**
     * The stand-in always knows its speed, so the default is never used.
     */
    public float getSpeed(float defaultSpeed) {
        return speed;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }
}
