package com.transsion.core;

import android.content.Context;

/**
 * Stand-in for the maker's core library (com.transsion.core), which no registry serves: it keeps
 * the application context and the logging switches that the library reads.
 */
public class CoreUtil {

    private static Context context;
    private static boolean debug;
    private static boolean logForceOpen;

    /**
     * Keeps the application context, so callers may cast it to Application.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isInit() {
        return context != null;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void setLogForceOpen(boolean forceOpen) {
        logForceOpen = forceOpen;
    }

    /**
     * Whether the library's logging prints: either switch turns it on.
     */
    public static boolean isDebug() {
        return debug || logForceOpen;
    }
}
