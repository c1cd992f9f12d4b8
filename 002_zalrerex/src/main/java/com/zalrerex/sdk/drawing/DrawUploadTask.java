/*
 * Runnable queued by DrawSender that posts one encoded draw through HttpApi; DrawUploadSubscriber
 * reads its callback field for the result.
 */
package com.zalrerex.sdk.drawing;

import com.zalrerex.sdk.http.HttpApi;

final class DrawUploadTask implements Runnable {
    private String content;
    final DrawSender.DrawCallback callback;

    DrawUploadTask(DrawSender sender, String drawContent, DrawSender.DrawCallback callback) {
        this.content = drawContent;
        this.callback = callback;
    }

    @Override
    public final void run() {
        HttpApi.postDraw(content, new DrawUploadSubscriber(this));
    }
}
