/*
 * Makes device names from random UUIDs.
 */
package com.ralnovo.standard.hardware.utils;

import android.content.Context;

import java.util.UUID;

public class AndroidUtils {

    /**
     * 生成新的设备名称
     */
    public static String getUUID(Context context) {
        // The context is never used; each call returns a new random UUID string.
        return UUID.randomUUID().toString();
    }
}
