package com.transsion.athena.data;

import android.os.Bundle;
import android.text.TextUtils;

import app.athena.util.AthenaUtils;

import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.ConfigManager;
import com.transsion.athena.entry.config.TidConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's shared state: switches set by the app, session values, folder names and keys.
 */
public class DataStats {

    /**
     * Reporting switch, set by AthenaAnalytics.enable.
     */
    public static volatile boolean allowAll = true;
    /**
     * Set once the worker's TrackManager exists. Until then track() queues its events.
     */
    public static volatile boolean started = false;
    /**
     * Records held back before they are written together, set by setMaxCacheCount.
     */
    public static int batchSize = 1;
    /**
     * The cache size the app sets with setMaxCacheSize; 0 keeps the limit given to CacheManager.init.
     */
    public static long maxCacheSize = 0;
    /**
     * The smallest size limit the cache folder is trimmed to.
     */
    public static long minCacheLimit = 100 * 1024;
    public static String cacheDirName = "athena_cache";
    /**
     * Folder of app.cfg and global.cfg.
     */
    public static String configDirName = "athena_config";
    /**
     * Folder of the merged-event files.
     */
    public static String eventDirName = "athena_event";
    /**
     * CacheCipher's AES key: 16 bytes.
     */
    public static byte[] encryptKey = "athena#cache#key".getBytes();
    /**
     * Upload keys, used until the server hands out its own.
     */
    public static List<byte[]> defaultKeys = Arrays.asList("athena-default-key-1".getBytes(),
            "athena-default-key-2".getBytes(), "athena-default-key-3".getBytes());
    /**
     * The collection server: config requests go to /config and /global, uploads to /upload until
     * the server names another address.
     */
    public static String serverUrl = "http://localhost:8080";

    private static String channel;
    private static String sessionId;
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    private static long sessionInterval = 10 * 60 * 1000;
    private static long lastTime;
    private static int sessionAppId;
    private static Bundle extras;
    private static boolean testMode;
    private static boolean sessionClosed;
    /**
     * Empty rather than null, so callers can test it without a null check.
     */
    private static String customDir = "";
    private static boolean uploadForbidden;
    private static volatile boolean networkError;
    private static List<Integer> filterList;
    /**
     * The default callback only logs, and only while debug is on.
     */
    private static StepCallBack stepCallBack = new StepCallBack() {
        @Override
        public void step(long tid, int code, String message) {
            AthenaUtils.logger.i("step tid:" + tid + " code:" + code + " " + message);
        }
    };

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String channel) {
        DataStats.channel = channel;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        DataStats.sessionId = sessionId;
    }

    public static long getSessionInterval() {
        return sessionInterval;
    }

    public static void setSessionInterval(long sessionInterval) {
        DataStats.sessionInterval = sessionInterval;
    }

    public static long getLastTime() {
        return lastTime;
    }

    public static void setLastTime(long lastTime) {
        DataStats.lastTime = lastTime;
    }

    public static int getSessionAppId() {
        return sessionAppId;
    }

    public static void setSessionAppId(int sessionAppId) {
        DataStats.sessionAppId = sessionAppId;
    }

    public static Bundle getExtras() {
        return extras;
    }

    public static void setExtras(Bundle extras) {
        DataStats.extras = extras;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean testMode) {
        DataStats.testMode = testMode;
    }

    /**
     * Set by closeSession: events then carry no session code.
     */
    public static boolean isSessionClosed() {
        return sessionClosed;
    }

    public static void setSessionClosed(boolean sessionClosed) {
        DataStats.sessionClosed = sessionClosed;
    }

    /**
     * The app's own data folder (setDataPath), "" until set.
     */
    public static String getCustomDir() {
        return customDir;
    }

    public static void setCustomDir(String customDir) {
        DataStats.customDir = customDir;
    }

    public static boolean isUploadForbidden() {
        return uploadForbidden;
    }

    public static void setUploadForbidden(boolean forbidden) {
        uploadForbidden = forbidden;
    }

    /**
     * Set after a failed post; uploads wait until a good answer or a network change clears it.
     */
    public static void setNetworkError(boolean error) {
        networkError = error;
    }

    public static boolean isNetworkError() {
        return networkError;
    }

    public static void setFilterList(List<Integer> list) {
        // Copied, so later changes to the caller's list leave the filter as it is. Null lifts the
        // filter.
        filterList = list == null ? null : new ArrayList<>(list);
    }

    /**
     * Every tid is allowed while no list is set; once one is, the tids in it.
     */
    public static boolean isEventAllowed(long tid) {
        List<Integer> list = filterList;
        // The cast is needed because the list holds Integers: a boxed long would never match. A
        // tid beyond int range wraps and compares as a different number.
        return list == null || list.contains((int) tid);
    }

    public static boolean isEventBlocked(long tid) {
        // Always false here.
        return false;
    }

    public static boolean isRawUpload() {
        // Always false here.
        return false;
    }

    public static StepCallBack getStepCallBack() {
        return stepCallBack;
    }

    /**
     * Callers call step on the returned callback without a null check, so a null callback makes
     * each step throw.
     */
    public static void setStepCallBack(StepCallBack callBack) {
        stepCallBack = callBack;
    }

    /**
     * The tid's own upload address, else the one the server named for all, else the server's.
     */
    public static String getUploadUrl(long tid) {
        // A tid's own address wins over the global one, even when a global address is set.
        TidConfig config = AppConfig.getInstance().findConfigByTid(tid);
        if (config != null && !TextUtils.isEmpty(config.getUploadUrl())) {
            return config.getUploadUrl();
        }
        String global = ConfigManager.getInstance().getGlobalUrl();
        return TextUtils.isEmpty(global) ? serverUrl + "/upload" : global;
    }

    public static String getTidInfo(long tid) {
        return "tid:" + tid + " url:" + getUploadUrl(tid);
    }
}
