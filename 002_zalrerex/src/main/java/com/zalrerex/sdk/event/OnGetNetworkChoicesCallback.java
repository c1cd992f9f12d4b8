/*
 * Returns the available network lines as a NetWorkEntity, or an error message.
 */
package com.zalrerex.sdk.event;

import com.zalrerex.sdk.module.NetWorkEntity;

/**
 * 获取可选网络线路的结果
 */
public interface OnGetNetworkChoicesCallback {
    void onGetChoicesSuccess(NetWorkEntity netWorkEntity);

    void onGetChoicesError(String msg);
}
