package com.zalrerex.media.player.net;

import com.zalrerex.media.player.config.PlayerConfig;
import com.zalrerex.media.player.http.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 播放授权校验. The player may play a source only after the maker's portal (PlayerConfig.portalUrl) has
 * validated PlayerConfig.appId and accessKey for it: a licence check. The portal's answer
 * ({code, msg, data:{type, vdoid}}), or null when it could not be reached, goes to the callback.
 */
public class VideoUrlResolver {

    public interface ResolveCallback {
        void onResolved(String response);
    }

    public static void resolve(String dataSource, final ResolveCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("appid", PlayerConfig.appId);
        params.put("accessKey", PlayerConfig.accessKey);
        params.put("cmd", "video.resolve");
        params.put("url", dataSource);
        HttpClient.post(PlayerConfig.portalUrl, params, new HttpClient.HttpCallback() {
            @Override
            public void onResponse(String res) {
                if (callback != null) {
                    callback.onResolved(res);
                }
            }
        });
    }
}
