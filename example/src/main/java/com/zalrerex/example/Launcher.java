package com.zalrerex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zalrerex.sdk.http.HttpApi;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The example's runner (no test): starts ExampleActivity in Robolectric's sandbox, first in the live
 * room of the token, then in its recording. Settings: -Dexample.baseUrl (the class server),
 * -Dexample.token, -Dexample.seconds (how long each one runs, default 6).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        HttpApi.baseUrl = System.getProperty("example.baseUrl");
        String token = System.getProperty("example.token");
        int seconds = Integer.getInteger("example.seconds", 6);
        ExampleActivity.log("class server " + HttpApi.baseUrl + ", token " + token);
        open(token, false, seconds);
        open(token, true, seconds);
    }

    private static void open(String token, boolean playback, int seconds) throws InterruptedException {
        ExampleActivity.log(playback ? "-- playback" : "-- live");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_TOKEN, token)
                .putExtra(ExampleActivity.EXTRA_PLAYBACK, playback);
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        // Robolectric runs the main thread's messages only when told to: let them run as time passes.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        app.pause().stop().destroy();
    }
}
