package com.zalrerex.media.player.net;

/**
 * 播放授权校验. The player may play a source only after the maker's portal has validated
 * PlayerConfig.appId and accessKey: a licence check. That portal is no part of this program, so the
 * check cannot pass here: every source is refused with a non-zero code and a message, which
 * TFVideoPlayer reports through ValidateFailListener. No key is made and nothing skips the check.
 */
public class VideoUrlResolver {
    /**
     * The portal's answer to a source it did not validate.
     */
    static final String REFUSAL = "{\"code\":403,\"msg\":\"播放器授权校验未通过: appId/accessKey 无法验证\"}";

    public interface ResolveCallback {
        void onResolved(String response);
    }

    public static void resolve(String dataSource, ResolveCallback callback) {
        if (callback != null) {
            callback.onResolved(REFUSAL);
        }
    }
}
