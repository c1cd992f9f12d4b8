/*
 * Runs a small blocking HTTP server that answers each connection with one cached file. start binds
 * the socket and starts a daemon accept loop. Each accepted client gets its own thread running
 * serve, which reads one request, maps its URL to a cache file, writes a 200 with the file or a
 * 404, and closes the socket. Open clients are tracked in a shared set, so stop can close the
 * listener and every pending connection.
 */
package com.zalrerex.sdk.offline.server;

import android.content.Context;

import com.zalrerex.sdk.offline.PlaybackCacheUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 离线播放的本地服务：作为 HTTP 代理(HttpApi.setProxy、网页代理)接收请求，
 * 按请求的地址返回下载目录中的缓存文件(PlaybackCacheUtils)，没有则 404
 */
public class LocalWebServer {
    /**
     * Captures a Content-Type value from the stored comma-separated header list, stopping at the
     * next comma.
     */
    private static final Pattern CONTENT_TYPE = Pattern.compile("Content-Type:([^,]*)", Pattern.CASE_INSENSITIVE);

    private final String host;
    private final int port;
    private final Context context;
    private ServerSocket serverSocket;
    /**
     * Sockets still being served; guarded by its own monitor because the accept thread, the worker
     * threads and stop all touch it.
     */
    private final Set<Socket> connections = new HashSet<>();

    public LocalWebServer(String host, int port, Context context) {
        this.host = host;
        this.port = port;
        this.context = context;
    }

    public void start() throws IOException {
        final ServerSocket socket = new ServerSocket();
        // Address reuse must be set before bind to take effect; it lets a restart bind the port
        // again soon after stop.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        serverSocket = socket;
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        synchronized (connections) {
                            connections.add(client);
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }).start();
                    } catch (IOException e) {
                        // accept throws once stop closes the server socket, which ends this
                        // thread.
                        return;
                    }
                }
            }
        }, "LocalWebServer");
        // Daemon, so the accept loop does not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        closeAllConnections();
    }

    public void closeAllConnections() {
        synchronized (connections) {
            for (Socket socket : connections) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            connections.clear();
        }
    }

    /**
     * 一个连接一个请求：代理请求行带完整地址，普通请求由 Host 头补全
     */
    private void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            // A closed stream yields null, which becomes the text "null" and a one-part request
            // line, so the target falls back to "/".
            String[] requestLine = String.valueOf(reader.readLine()).split(" ");
            String hostHeader = null;
            String line;
            // Headers are read up to the blank line, and only Host is kept.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("host:")) hostHeader = line.substring(5).trim();
            }
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            String url = target.startsWith("/") ? "http://" + hostHeader + target : target;
            File file = PlaybackCacheUtils.resolveDefaultCacheFile(context, url);
            OutputStream out = client.getOutputStream();
            if (file == null || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            } else {
                String contentType = "application/octet-stream";
                Matcher matcher = CONTENT_TYPE.matcher(PlaybackCacheUtils.readHeaderInfo(file));
                // With no stored Content-Type, the body is sent as application/octet-stream.
                if (matcher.find()) contentType = matcher.group(1).trim();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: " + file.length()
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                in.close();
            }
            out.flush();
        } catch (IOException ignored) {
        } finally {
            // Runs on success and failure alike, so every client is closed and removed from the
            // set even after an IO error.
            try {
                client.close();
            } catch (IOException ignored) {
            }
            synchronized (connections) {
                connections.remove(client);
            }
        }
    }
}
