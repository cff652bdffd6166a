package com.transsion.core.log;

import android.util.Log;

import com.transsion.core.CoreUtil;

/**
 * Stand-in for the core library's logger: prints while CoreUtil's logging is on.
 */
public class LogUtils {

    public static void i(String msg) {
        if (CoreUtil.isDebug()) {
            Log.i("LogUtils", msg);
        }
    }
}
