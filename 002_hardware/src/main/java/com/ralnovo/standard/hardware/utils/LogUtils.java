/*
 * Gates Android debug and error logging behind one static switch.
 */
package com.ralnovo.standard.hardware.utils;

import android.util.Log;

/**
 * 调试日志，logEnabled 为 true 时才写入
 */
public class LogUtils {
    /**
     * Public and static, so turning it on affects every caller and every tag at once. It starts
     * switched off.
     */
    public static boolean logEnabled = false;

    public static void d(String tag, String message) {
        if (logEnabled) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (logEnabled) {
            Log.e(tag, message);
        }
    }
}
