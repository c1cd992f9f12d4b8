/*
 * Routes levelled log calls to a list of printers: one built from a config fetched from the
 * server, and one from a console config built locally. init records app and device info, then asks
 * the loader for the server config; on success it fills in defaults and adds a service printer.
 * setLogEnable and setLogLevel lazily build the console config and its printer. Each d/i/w/e/f
 * call maps to level 1 to 5 and goes to every printer whose config is enabled and whose threshold
 * it reaches.
 */
package com.zalrerex.sdk.log;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.zalrerex.media.player.utils.AppInfoUtil;
import com.zalrerex.sdk.consts.MtConsts;
import com.zalrerex.sdk.event.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * zalreRex Logger
 */
public class ZalreRexLogger {
    private static boolean sIsInit = false;
    // 默认日志存放地址
    private static String sDefaultFolderPath;
    // 是否为调试模式
    private static Boolean isDebug = false;
    private static List<ILogPrinter> logPrinterList = new ArrayList<>();
    private static LogConfig serviceConfig, consoleConfig;
    private static ILogPrinter servicePrinter, consolePrinter;

    /**
     * 初始化日志：加载服务端日志配置并注册崩溃处理
     *
     * @param context
     * @param logConfigUrl 日志配置地址
     */
    public static void init(Context context, final String logConfigUrl) {
        // preInit must run first, because initServerLogConfig copies sDefaultFolderPath into the
        // fetched config.
        preInit(context);
        LogConfigLoader loader = new LogConfigLoader();
        loader.loadLogConfig(logConfigUrl, new Callback() {
            @Override
            public void success(Object result) {
                LogConfig serviceLogConfig = initServerLogConfig(result);
                if (serviceLogConfig != null) {
                    setServiceLogConfig(serviceLogConfig);
                    createServicePrinter();
                }
            }

            @Override
            public void failed(final String error) {
            }
        });
        CrashHandler.getInstance().register();
    }

    /**
     * 获取logConfig对象，未启用时返回null
     *
     * @param logConfig 为服务器返回的默认配置
     */
    private static LogConfig initServerLogConfig(Object logConfig) {
        LogConfig serviceLogConfig = (LogConfig) logConfig;
        serviceLogConfig.folderPath = sDefaultFolderPath;
        // Only enable == 1 yields a printer; any other value, including 0, leaves the service
        // printer unbuilt.
        if (serviceLogConfig.enable != 1) {
            return null;
        }
        if (serviceLogConfig.handlerConfig == null) {
            serviceLogConfig.handlerConfig = new LogConfig.HandlerConfig();
        }
        // Zero means unset here. A config with queueSize 0 and queueTime 0 ends with 20 and
        // 100000, while a queueSize of 5 stays 5.
        serviceLogConfig.handlerConfig.queueSize = (serviceLogConfig.handlerConfig.queueSize == 0 ? 20 : serviceLogConfig.handlerConfig.queueSize);
        serviceLogConfig.handlerConfig.queueTime = (serviceLogConfig.handlerConfig.queueTime == 0 ? 100000 : serviceLogConfig.handlerConfig.queueTime);
        return serviceLogConfig;
    }

    private static void preInit(Context context) {
        isDebug = AppInfoUtil.isDebuggable(context);
        // context must be non-null, since this line dereferences it before the null checks below.
        sDefaultFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getPackageName();
        MtConsts.uuid = context == null ? "" : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        MtConsts.packageName = context == null ? "" : context.getPackageName();
        MtConsts.appVersion = AppInfoUtil.getAppVersionName(context);
    }

    /**
     * Builds the console printer at most once per release cycle; later enable or level changes
     * only edit consoleConfig.
     */
    private static synchronized void createConsolePrinter() {
        if (consoleConfig != null && consolePrinter == null) {
            consolePrinter = LogPrinterFactory.create(consoleConfig);
            if (!logPrinterList.contains(consolePrinter)) {
                logPrinterList.add(consolePrinter);
            }
        }
    }

    private static synchronized void createServicePrinter() {
        if (serviceConfig != null && servicePrinter == null) {
            servicePrinter = LogPrinterFactory.create(serviceConfig);
            if (!logPrinterList.contains(servicePrinter)) {
                logPrinterList.add(servicePrinter);
            }
        }
    }

    /**
     * Printers in the list are released and the list is cleared. The two named printers are then
     * released and nulled, so both create methods can build new ones. serviceConfig and
     * consoleConfig are kept.
     */
    public static synchronized void release() {
        sDefaultFolderPath = null;
        if (logPrinterList != null && logPrinterList.size() > 0) {
            for (ILogPrinter printer : logPrinterList) {
                printer.release();
            }
            logPrinterList.clear();
        }
        if (servicePrinter != null) {
            servicePrinter.release();
            servicePrinter = null;
        }
        if (consolePrinter != null) {
            consolePrinter.release();
            consolePrinter = null;
        }
        CrashHandler.getInstance().unregister();
    }

    private static void setServiceLogConfig(LogConfig serviceLogConfig) {
        ZalreRexLogger.serviceConfig = serviceLogConfig;
    }

    /**
     * Defaults are threshold 0 (all levels), with output on only in a debuggable app. An existing
     * config is kept so earlier settings survive.
     */
    private static void createConsoleLogConfig() {
        if (consoleConfig != null) {
            return;
        }
        consoleConfig = new LogConfig();
        consoleConfig.globalLogLevel = 0;
        consoleConfig.enable = isDebug == true ? 1 : 0;
        consoleConfig.handler = 1;
    }

    public static void setLogEnable(boolean logEnable) {
        createConsoleLogConfig();
        // Example: in a debuggable app, setLogEnable(false) first builds the config with enable 1,
        // then overrides it to 0 before the printer is created.
        consoleConfig.enable = (logEnable == true ? 1 : 0);
        createConsolePrinter();
    }

    public static void setLogLevel(LogLevel logLevel) {
        createConsoleLogConfig();
        // Example: LogLevel.WARN becomes 3, so w, e and f calls print on the console while d and i
        // do not.
        consoleConfig.globalLogLevel = transfer(logLevel);
        createConsolePrinter();
    }

    public static void d(String msg) {
        log(1, msg, null);
    }

    public static void d(String msg, Throwable throwable) {
        log(1, msg, throwable);
    }

    public static void i(String msg) {
        log(2, msg, null);
    }

    public static void i(String msg, Throwable throwable) {
        log(2, msg, throwable);
    }

    /**
     * Info line of a user-configured log (UserConfigLogCache); the line carries the log id.
     */
    public static void i(LogConfig.User user, String msg) {
        // Example: logId "a1" and msg "start" give "[a1] start"; a null user logs msg unchanged.
        log(2, user == null ? msg : "[" + user.logId + "] " + msg, null);
    }

    public static void w(String msg) {
        log(3, msg, null);
    }

    public static void w(String msg, Throwable throwable) {
        log(3, msg, throwable);
    }

    public static void e(String msg) {
        log(4, msg, null);
    }

    public static void e(String msg, Throwable throwable) {
        log(4, msg, throwable);
    }

    public static void f(String msg) {
        log(5, msg, null);
    }

    public static void f(String msg, Throwable throwable) {
        log(5, msg, throwable);
    }

    private static synchronized void log(int logLevel, String msg, Throwable throwable) {
        if (logPrinterList == null || logPrinterList.size() == 0) {
            return;
        }
        for (ILogPrinter printer : logPrinterList) {
            LogConfig logConfig = printer.getConfig();
            // Level 10 is what transfer gives for NONE or null, so such a printer is skipped
            // entirely.
            if (logConfig == null || logConfig.enable == 0 || logConfig.globalLogLevel == 10) {
                continue;
            }
            // Higher numbers are more severe: with threshold 2, level 1 is dropped and levels 2 to
            // 5 print.
            if (logLevel >= logConfig.globalLogLevel) {
                printer.log(logLevel, msg, throwable);
            }
        }
    }

    public static void commit() {
        // Only a service printer of type CacheLogPrinter supports commit. Otherwise, including
        // before the server config arrives, the call does nothing.
        if (servicePrinter == null || !(servicePrinter instanceof CacheLogPrinter)) {
            return;
        }
        ((CacheLogPrinter) servicePrinter).commit();
    }

    private static int transfer(LogLevel logLevel) {
        // Maps ALL through FATAL to 0 through 5, matching the numbers log receives; NONE and null
        // fall through to 10.
        return logLevel == LogLevel.ALL ? 0
                : logLevel == LogLevel.DEBUG ? 1
                : logLevel == LogLevel.INFO ? 2
                : logLevel == LogLevel.WARN ? 3
                : logLevel == LogLevel.ERROR ? 4
                : logLevel == LogLevel.FATAL ? 5
                : 10;
    }

    public enum LogLevel {
        ALL,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        FATAL,
        NONE
    }
}
