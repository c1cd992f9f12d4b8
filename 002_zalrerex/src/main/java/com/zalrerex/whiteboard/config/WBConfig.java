package com.zalrerex.whiteboard.config;

import java.util.List;

/**
 * 白板库的全局配置
 */
public class WBConfig {
    /**
     * Groups of hosts that serve the same files. When a page image or picture fails from its own
     * host, the other hosts of its group are tried (see util/BitmapLoader).
     */
    public static List<List<String>> hostGroup;
}
