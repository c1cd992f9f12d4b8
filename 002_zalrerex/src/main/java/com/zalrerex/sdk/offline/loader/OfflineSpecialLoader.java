/*
 * Serves a request from its cached file like OfflineLoader, but when none is found it answers with
 * an empty JSON list instead of null, so the page still gets a valid reply.
 */
package com.zalrerex.sdk.offline.loader;

import android.content.Context;

import com.zalrerex.sdk.offline.mode.OfflineRequest;
import com.zalrerex.sdk.offline.mode.OfflineResponse;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

/**
 * OfflineConstants.SPECIAL_PATH(聊天记录)的请求：聊天记录不在下载里，本地没有时应答空列表 {"list":[]}
 */
public class OfflineSpecialLoader extends OfflineLoader {

    public OfflineSpecialLoader(Context context) {
        super(context);
    }

    @Override
    public OfflineResponse load(OfflineRequest request) {
        OfflineResponse response = super.load(request);
        if (response != null) {
            return response;
        }
        // A new body stream is built on each call, since a stream can be read only once.
        return new OfflineResponse("application/json", new HashMap<String, String>(),
                new ByteArrayInputStream("{\"list\":[]}".getBytes()));
    }
}
