/*
 * Contract through which interaction events reach the multimedia view, one entity per call.
 */
package com.zalrerex.sdk.presenter;

import com.zalrerex.sdk.module.InterActionEntity;

/**
 * 接收多媒体互动事件
 */
public interface IMultiMediaViewDispatcher {
    void dispatchInterAction(InterActionEntity entity);
}
