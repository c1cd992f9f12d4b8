package com.zalrerex.media.player.report;

import android.content.Context;
import android.text.TextUtils;

import com.zalrerex.media.player.config.PlayerConfig;
import com.zalrerex.media.player.stats.StatsReporter;
import com.zalrerex.media.player.stats.Utils;

import java.util.UUID;

/**
 * 状态上报工厂. Fills the device values that StatsReporter's reports carry (PlayerConfig.uuid,
 * isDebug) from the context, then returns a new reporter. The uuid is made once per install and
 * kept in the app's preferences.
 */
public class ReporterFactory {
    private static final String PREF_NAME = "zalrerex_player";
    private static final String KEY_UUID = "uuid";

    public static StatsReporter create(Context context) {
        if (TextUtils.isEmpty(PlayerConfig.uuid)) {
            String uuid = Utils.getPref(context, PREF_NAME, KEY_UUID);
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_UUID, uuid).apply();
            }
            PlayerConfig.uuid = uuid;
        }
        PlayerConfig.isDebug = Utils.isDebuggable(context);
        return new StatsReporter();
    }
}
