/*
 * Sends tagged info, debug and error messages to the trace logger from LoggerFactory.
 */
package com.zenletra.authclient.util;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.zenletra.authclient.MyApplication;

/**
 * 打印工具类
 */
public class Log {

    /**
     * Copied once when the class loads, so later changes to MyApplication.isDebug are not seen
     * here.
     */
    private static boolean debug = MyApplication.isDebug;

    /**
     * @param msg 打印信息
     */
    public static void i(String tag, String msg) {
        LoggerFactory.getTraceLogger().info(tag,msg);
    }

    /**
     * @param msg 打印信息
     */
    public static void d(String tag, String msg) {
        LoggerFactory.getTraceLogger().debug(tag,msg);
    }

    /**
     * @param msg 打印信息
     */
    public static void e(String tag, String msg) {
        LoggerFactory.getTraceLogger().error(tag,msg);
    }
}
