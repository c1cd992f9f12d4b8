/*
 * Checks that the play report QualityStatistical sends carries the full stream URL, its own query
 * included, in the srcUrl parameter. A JDK HttpServer stores the raw query of each request to
 * /stats/play.html; the test starts reporting for a flv URL, idles the main looper for up to about
 * five seconds until a first report arrives, then stops reporting and the server.
 */
package com.zalrerex.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class QualityStatisticalTest {

    @Test
    public void thePlayReportCarriesTheWholeStreamAddress() throws Exception {
        // Written by the server's handler thread and read by the test thread, so a copy-on-write
        // list is used.
        final List<String> reports = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stats/play.html", exchange -> {
            reports.add(exchange.getRequestURI().getRawQuery());
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        HttpApi.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // The & in its own query makes the check meaningful: sent unencoded, auth and t would
        // become separate report parameters.
        String stream = "http://127.0.0.1:1/live/s_100.flv?auth=a1&t=9";

        QualityStatistical.getInstance().startSendStatistical(stream, 1);
        for (int i = 0; i < 250 && reports.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        QualityStatistical.getInstance().stopSendStatistical();
        server.stop(0);

        // Prefixing ? lets Uri parse the raw query, and getQueryParameter decodes the value, which
        // must equal the original URL.
        assertEquals(stream, Uri.parse("?" + reports.get(0)).getQueryParameter("srcUrl"));
    }
}
