/*
 * Checks ZalreRexLogger's static settings through Robolectric's ShadowLog, counting lines logged
 * under LogPrinterFactory.TAG. The first test checks that the level filter and the enable switch
 * decide which lines are printed. The second starts a local HTTP server that serves a logging
 * config, and calls init while a second thread is in the middle of printing a line. Both tests
 * change the logger's static state and call release before they end, so the next test does not
 * inherit a configured logger.
 */
package com.zalrerex.sdk.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZalreRexLoggerTest {

    /** The console config prints lines at or above its level and nothing once disabled. */
    @Test
    public void consolePrintsOnlyAtOrAboveLevel() {
        ZalreRexLogger.setLogEnable(true);
        // With the level at WARN, the i call below is filtered out, while the w and e calls pass.
        ZalreRexLogger.setLogLevel(ZalreRexLogger.LogLevel.WARN);
        ZalreRexLogger.i("info line");
        ZalreRexLogger.w("warn line");
        ZalreRexLogger.e("error line");
        // The f call after this is dropped by the switch, not by the level, so the count checks
        // both rules.
        ZalreRexLogger.setLogEnable(false);
        ZalreRexLogger.f("after disable");

        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogPrinterFactory.TAG)) {
            messages.add(item.msg);
        }
        assertEquals(2, messages.size());
        assertEquals("warn line", messages.get(0));
        assertEquals("error line", messages.get(1));
        ZalreRexLogger.release();
    }

    /** The service config that arrives while another thread prints a line adds its printer after that line. */
    @Test
    public void serviceConfigArrivingWhileALineIsPrintedAddsItsPrinter() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // when the init address is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"enable\":1,\"handler\":1}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ZalreRexLogger.setLogEnable(true);
        ZalreRexLogger.setLogLevel(ZalreRexLogger.LogLevel.ALL);
        final CountDownLatch printing = new CountDownLatch(1);
        // ShadowLog copies each printed line to this stream. The first write from the thread named
        // "logging" counts down printing and then blocks for 1.5 s, which holds that thread inside
        // its print call.
        ShadowLog.stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // the logging thread's line takes its time, long enough for the config to arrive
                if (printing.getCount() > 0 && "logging".equals(Thread.currentThread().getName())) {
                    printing.countDown();
                    try { Thread.sleep(1500); } catch (InterruptedException e) { }
                }
            }
        });
        FutureTask<Void> line = new FutureTask<>(() -> ZalreRexLogger.i("while the config loads"), null);
        new Thread(line, "logging").start();
        // The main thread waits up to 5 s until the logging thread is inside its print, so init
        // runs while that line is still being written.
        printing.await(5, TimeUnit.SECONDS);
        ZalreRexLogger.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getAddress().getPort() + "/log.json");
        // get waits for the line to finish and rethrows any exception thrown inside
        // ZalreRexLogger.i.
        line.get(10, TimeUnit.SECONDS);

        int printed = 0;
        // The config arrives over HTTP in the background, so this polls up to 100 times, 20 ms
        // apart (about 2 s). Each pass counts the lines that one i call adds under the tag; 2
        // means one call now reached two printers.
        for (int i = 0; i < 100 && printed < 2; i++) {
            Thread.sleep(20);
            int before = ShadowLog.getLogsForTag(LogPrinterFactory.TAG).size();
            ZalreRexLogger.i("after the config");
            printed = ShadowLog.getLogsForTag(LogPrinterFactory.TAG).size() - before;
        }
        // Cleanup runs before the assertion, so a wrong count still leaves the logger,
        // ShadowLog.stream and the server reset for later tests.
        ZalreRexLogger.release();
        ShadowLog.stream = null;
        server.stop(0);
        assertEquals(2, printed);
    }
}
