/*
 * Receives the HTTP result of one draw upload and passes it to the task's callback as a string or
 * as error text.
 */
package com.zalrerex.sdk.drawing;

import com.zalrerex.sdk.http.ApiObserver;

import java.io.IOException;

import okhttp3.ResponseBody;

final class DrawUploadSubscriber extends ApiObserver {
    private DrawUploadTask task;

    DrawUploadSubscriber(DrawUploadTask drawUploadTask) {
        super();
        this.task = drawUploadTask;
    }

    @Override
    public final void onError(Throwable e) {
        if (this.task.callback != null) {
            this.task.callback.onError(e.toString());
        }

    }

    @Override
    public final void onNext(Object body) {
        // Reads the whole body as a string, and an IOException while reading goes down the error
        // path. A null callback or a null body reports nothing.
        ResponseBody responseBody = (ResponseBody) body;

        if (this.task.callback != null) {
            if (responseBody != null) {
                try {
                    this.task.callback.onSuccess(responseBody.string());
                } catch (IOException e) {
                    onError(e);
                }
            }
        }
    }
}
