/*
 * Runs on the loading scheduler's thread when the 20-second timeout fires and posts its work to
 * the UI thread, where it clears the web view, swaps the spinner for the refresh button and
 * cancels the repeating timer. The isShutdown check skips this work if hideLoadingView ended the
 * scheduler before the post ran.
 */
package com.zalrerex.sdk;

import android.app.Activity;
import android.view.View;

final class LoadingTimeoutTask implements Runnable {
    final BasicSdk sdk;

    LoadingTimeoutTask(BasicSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        ((Activity) sdk.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != sdk.scheduler && !sdk.scheduler.isShutdown()) {
                    sdk.clearWebView();
                    if (sdk.loadingProgress != null) {
                        sdk.loadingProgress.setVisibility(View.INVISIBLE);
                    }
                    if (sdk.refreshButton != null) {
                        sdk.refreshButton.setVisibility(View.VISIBLE);
                    }
                    if (sdk.loadingTimer != null) {
                        sdk.loadingTimer.cancel(true);
                    }
                }
            }
        });
    }
}
