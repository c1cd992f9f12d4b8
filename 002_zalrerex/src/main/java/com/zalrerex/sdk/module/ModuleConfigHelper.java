/*
 * Answers whether a named module is switched on by reading its enable flag from the modules JSON
 * object given at construction.
 */
package com.zalrerex.sdk.module;

import org.json.JSONObject;

/**
 * 模块开关查询。modules 以模块名为键，值为 {"enable": 0|1}
 */
public class ModuleConfigHelper {
    /** 评分模块 */
    public static final String KEY_MOD_SCORE_VISIBLE = "mod_score_visible";

    private final JSONObject modules;

    public ModuleConfigHelper(JSONObject modules) {
        this.modules = modules;
    }

    /**
     * 只有明确关闭(enable 不为 1)的模块返回 false；未配置的模块视为开启
     */
    public boolean getModuleEnable(String key) {
        JSONObject module = modules == null ? null : modules.optJSONObject(key);
        if (module == null) {
            return true;
        }
        // A module object without an enable key counts as 1, so {} is enabled while {"enable":0}
        // is not; null modules leaves every module enabled.
        return module.optInt("enable", 1) == 1;
    }
}
