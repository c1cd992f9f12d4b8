/*
 * Empty Observer base for HttpApi requests. Only onError does any work, logging the message, so
 * subclasses override just the callbacks they need.
 */
package com.zalrerex.sdk.http;

import com.zalrerex.sdk.log.ZalreRexLogger;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * HttpApi 的结果回调，子类只需覆盖关心的方法。回调在主线程执行。
 */
public class ApiObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        ZalreRexLogger.e("请求失败：" + e.getMessage());
    }

    @Override
    public void onComplete() {
    }
}
