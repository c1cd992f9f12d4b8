package com.zalrerex.sdk.module;

import com.google.gson.Gson;

/**
 * 模块配置(直播初始化的 modules 对象)，每个模块为 {"enable": 0|1}。
 * 已由 ModuleConfigHelper 取代，仅为兼容 getModuleConfig 保留
 */
@Deprecated
public class ModuleConfig {
    public Module mod_score_visible;

    public static class Module {
        public int enable = 1;
    }

    public static ModuleConfig objectFromData(String str) {
        return new Gson().fromJson(str, ModuleConfig.class);
    }
}
