/*
 * Keeps upload settings for each tid in memory and in an encrypted file, and answers whether data
 * for a tid should be sent now. getInstance builds a single instance from the saved file or,
 * failing that, from defaults for tids 0 to 10. Two lists are kept: tidConfigs holds entries
 * loaded from the file or set by setServerData, and genConfigs holds fallback entries made on
 * demand by queryOrGenConfigByTid. onDataChange saves changes by rewriting both lists as JSON
 * under "gen" and "tfg", the same shape loadConfigs reads back.
 */
package com.transsion.athena.entry.config;

import app.cache.crypto.CacheCipher;
import app.athena.util.AthenaUtils;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.data.store.ConfigCallback;
import com.transsion.core.CoreUtil;
import com.transsion.ga.AthenaAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig {
    public static final String TAG = "com.transsion.athena.entry.config.AppConfig";

    public final static int PUSH_TIME_ERROR = -1; //表示该值尚未设置
    public final static int PUSH_TIME_OUT = 1; //当前与上次入库时间超出推送时间
    public final static int PUSH_TIME_NORMAL = 2; //当前与上次入库时间在推送时间以内
    /**
     * Guards only the creation of instance in getInstance; the synchronized instance methods lock
     * on the AppConfig object itself.
     */
    private final static Object lock = new Object();
    private static AppConfig instance;
    /**
     * Entries read from the "tfg" array or added by setServerData and initDefaultConfigs; lookups
     * by tid search this list before genConfigs.
     */
    public List<TidConfig> tidConfigs;
    /**
     * Fallback entries read from the "gen" array or created by queryOrGenConfigByTid when a tid
     * has no entry in tidConfigs.
     */
    public List<TidConfig> genConfigs;

    private static String getConfigPath() {
        // The path follows DataStats.configDirName at call time, so a different folder name reads
        // and writes a different file.
        String dir = CoreUtil.getContext().getFilesDir() + File.separator + DataStats.configDirName + File.separator;
        File file = new File(dir);
        // The folder is created on each path lookup if absent, so callers can read or write the
        // file without preparing it.
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir + "app.cfg";
    }

    public static AppConfig getInstance() {
        synchronized (lock) {
            if (null == instance) {
                // A missing or empty file skips parsing and falls through to the default set built
                // below.
                String data = CacheCipher.readDecrypted(new File(getConfigPath()));
                if (!TextUtils.isEmpty(data)) {
                    try {
                        // instance is assigned before loading, so if a later step throws, the
                        // partly filled object is kept rather than replaced by defaults.
                        instance = new AppConfig();
                        instance.loadConfigs(data);
                        // The global session interval comes from the last entry in tidConfigs,
                        // which after loading follows the order of the saved "tfg" array.
                        if (instance.tidConfigs.size() > 0) {
                            DataStats.setSessionInterval(instance.tidConfigs.get(instance.tidConfigs.size() - 1).getConfig().getSessionInterval());
                        }
                    } catch (Exception e) {
                        AthenaUtils.logger.e(Log.getStackTraceString(e));
                    }
                }
            }
            if (null == instance) {
                // Defaults are made for tids 0 to 10 with push duration 0 and are saved at once
                // through onDataChange.
                instance = new AppConfig();
                instance.initDefaultConfigs(0);
            }
        }
        return instance;
    }

    private AppConfig() {
        tidConfigs = new ArrayList<>();
        genConfigs = new ArrayList<>();
    }

    /**
     * Returns the first non-null entry in genConfigs with this tid, or null; it never creates one.
     */
    private synchronized TidConfig findGenConfigByTid(long tid) {
        for (TidConfig tidConfig : genConfigs) {
            if (tidConfig != null) {
                if (tidConfig.getTid() == tid) {
                    return tidConfig;
                }
            }
        }
        return null;
    }

    /**
     * The setters run in key order and a missing or mistyped key stops the rest, so an entry
     * without "gmax" keeps gmax, gmin and every later field at the PushConfig defaults while
     * earlier fields stay set; the error is not reported.
     */
    private TidConfig parseConfig(JSONObject obj) {
        TidConfig result = new TidConfig();
        try {
            int tid = obj.getInt("tid");
            result.setTid(tid);
            result.setUploadUrl(obj.getString("url"));
            JSONObject t = obj.getJSONObject("cfg");
            PushConfig config = result.getConfig();
            config.setSendCounter(t.getInt("ci"));
            config.setDataFlag(t.getInt("df"));
            config.setEncryptLevel(t.getInt("el"));
            config.setGMax(t.getInt("gmax"));
            config.setGMin(t.getInt("gmin"));
            config.setEventCount(t.getInt("mi"));
            config.setNetWorkFlag(t.getInt("nf"));
            config.setPushDuration(t.getLong("pd"));
            config.setPushTime(t.getLong("pt"));
            config.setSessionInterval(t.getLong("se"));
            config.setStreamFlag(t.getInt("sf"));
            config.setEnMax(t.getInt("unmax"));
            config.setEnMin(t.getInt("unmin"));
            config.setUrHash(t.getInt("urhash"));
        } catch (Exception ignore) {

        }
        return result;
    }

    /**
     * "gen" is read before "tfg", so if "gen" is missing the exception skips "tfg" and tidConfigs
     * stays as it was; each list is cleared just before it is refilled.
     */
    private void loadConfigs(String content) {
        try {
            if (!TextUtils.isEmpty(content)) {
                JSONObject ob = new JSONObject(content);
                JSONArray ay;

                ay = ob.getJSONArray("gen");
                genConfigs.clear();
                for (int i = 0; i < ay.length(); i++) {
                    genConfigs.add(parseConfig(ay.getJSONObject(i)));
                }

                ay = ob.getJSONArray("tfg");
                tidConfigs.clear();
                for (int i = 0; i < ay.length(); i++) {
                    tidConfigs.add(parseConfig(ay.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Writes the same keys parseConfig reads, so a saved entry loads back with the same values; an
     * exception leaves the object holding only the keys put so far.
     */
    private JSONObject serializeConfig(TidConfig obj) {
        JSONObject result = new JSONObject();
        try {
            result.put("tid", obj.getTid());
            result.put("url", obj.getUploadUrl());

            JSONObject t = new JSONObject();
            t.put("ci", obj.getConfig().getSendCounter());
            t.put("df", obj.getConfig().getDataFlag());
            t.put("el", obj.getConfig().getEncryptLevel());
            t.put("gmax", obj.getConfig().getGMax());
            t.put("gmin", obj.getConfig().getGMin());
            t.put("mi", obj.getConfig().getEventCount());
            t.put("nf", obj.getConfig().getNetWorkFlag());
            t.put("pd", obj.getConfig().getPushDuration());
            t.put("pt", obj.getConfig().getPushTime());
            t.put("se", obj.getConfig().getSessionInterval());
            t.put("sf", obj.getConfig().getStreamFlag());
            t.put("unmax", obj.getConfig().getEnMax());
            t.put("unmin", obj.getConfig().getEnMin());
            t.put("urhash", obj.getConfig().getUrHash());

            result.put("cfg", t);
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * Walks tids 0 to 10 inclusive, eleven in all: a missing tid gets a new entry with url hash
     * 100, stream flag 1, network flag 0 and encrypt level 1, while an existing one only has its
     * push duration replaced. Passing PUSH_TIME_ERROR makes checkTimeMode return PUSH_TIME_ERROR
     * for all eleven.
     */
    private synchronized void initDefaultConfigs(long pushDuration) {
        for (int tid = 0; tid <= 10; tid++) {
            TidConfig cfg = findConfigByTid(tid);
            if (cfg == null) {
                PushConfig conf = new PushConfig();
                conf.setPushDuration(pushDuration);
                conf.setUrHash(100);
                conf.setStreamFlag(1);
                conf.setNetWorkFlag(0);
                conf.setEncryptLevel(1);

                tidConfigs.add(new TidConfig(tid, conf));
            } else {
                cfg.getConfig().setPushDuration(pushDuration);
            }
        }
        onDataChange();
    }

    /**
     * 根据时间的变化判断数据是否需要上报
     *
     * @param tid 事件id
     * @return int PUSH_TIME_ERROR、PUSH_TIME_OUT 或 PUSH_TIME_NORMAL
     */
    public int checkTimeMode(long tid) {
        // Looking up a tid with no entry creates a ten-minute fallback in genConfigs, so the
        // repeated lookup in the log line below finds that same object.
        TidConfig config = queryOrGenConfigByTid(tid);
        long lastInsertTime = config.getConfig().getPushTime();
        long pushDuration = config.getConfig().getPushDuration();
        AthenaUtils.logger.i("tid config tid:" + tid + " " + queryOrGenConfigByTid(tid).getConfig().toString());
        AthenaUtils.logger.i("currentTime:" + System.currentTimeMillis() + " pushTime:" + lastInsertTime + " pushDuration:" + pushDuration + " should to post data, out of Time is " + (System.currentTimeMillis() - lastInsertTime >= pushDuration));
        if (lastInsertTime == PUSH_TIME_ERROR || pushDuration == PUSH_TIME_ERROR) { //尚未获取到推送时间
            return PUSH_TIME_ERROR;
        }
        // Example: pushTime 1000, pushDuration 600000 and current time 700000 give 699000, which
        // is at least 600000, so the result is PUSH_TIME_OUT.
        if (System.currentTimeMillis() - lastInsertTime >= pushDuration) {
            return PUSH_TIME_OUT;
        }
        return PUSH_TIME_NORMAL;
    }

    /**
     * 根据数量的变化，判断数据是否需要上报
     *
     * @param tid 事件id
     * @return boolean 是否需要上报数据
     */
    public boolean checkCachedItems(long tid) {
        PushConfig pushConfig = queryOrGenConfigByTid(tid).getConfig();
        // Example: event count 5 and send counter 5 give true; an event count of 0 turns this
        // check off whatever the counter holds.
        if (pushConfig.getEventCount() != 0 && pushConfig.getEventCount() <= pushConfig.getSendCounter()) {
            return true;
        }
        return false;
    }

    /**
     * Hands each entry of tidConfigs to the callback when DataStats allows its tid and its data
     * flag is not -1, the value resetDataFlag sets; the return value is always true.
     */
    public synchronized boolean checkConfig(ConfigCallback callback) {
        for (TidConfig tidConfig : tidConfigs) {
            if (DataStats.isEventAllowed(tidConfig.getTid())) {
                if (tidConfig.getConfig().getDataFlag() != -1) {
                    callback.onConfig(tidConfig);
                }
            }
        }
        return true;
    }

    public long getPushDuring(long tid) {
        TidConfig config = queryOrGenConfigByTid(tid);
        long pushDuration = config.getConfig().getPushDuration();
        int urHash = config.getConfig().getUrHash();
        // urHash 100 with the full group range 0 to 100 means the configured duration is used
        // without any hash check.
        if (urHash == 100 && config.getConfig().getGMin() == 0 && config.getConfig().getGMax() == 100) { //以当前配置推送
            return pushDuration;
        }
        long hash = AthenaUtils.getMillisSuffix();
        // The device bucket is the absolute UUID hash code modulo 100; example: hash code 12345
        // gives 45.
        int localHash = Math.abs(ConfigManager.getInstance().getUuid().hashCode()) % 100;

        AthenaUtils.logger.i("local Hash: " + hash + "  config urHash: " + urHash);
        AthenaUtils.logger.i(String.format(Locale.ENGLISH, "Local gaidHash = %s config gHash (%d, %d)", localHash, config.getConfig().getGMin(), config.getConfig().getGMax()));
        // Returns -1 to skip this round when the value from AthenaUtils.getMillisSuffix exceeds
        // urHash or the bucket lies outside gMin to gMax; example: gMin 0, gMax 30 and bucket 45
        // give -1.
        if (hash > urHash || localHash < config.getConfig().getGMin() || localHash > config.getConfig().getGMax()) {
            AthenaUtils.logger.i("Because of the hash, Ignore this point true");
            return -1;
        }
        return pushDuration;
    }

    /**
     * An unknown tid gets a fallback entry here, whose network flag is 0.
     */
    public int queryNetWorkFlag(int tid) {
        PushConfig pushConfig = queryOrGenConfigByTid(tid).getConfig();
        return pushConfig.getNetWorkFlag();
    }

    /**
     * Searches tidConfigs and then genConfigs without creating an entry; the file is rewritten
     * only when the flag actually changes, while the send counter rises on each call and reaches
     * disk with the next onDataChange.
     */
    public void changeDataFlag(long tid, int flag) {
        TidConfig config = findConfigByTid(tid);
        if (config == null) {
            config = findGenConfigByTid(tid);
        }
        if (config != null) {
            if (flag != config.getConfig().getDataFlag()) {
                config.getConfig().setDataFlag(flag);
                onDataChange();
            }
            config.getConfig().incrementSendCounter();
        } else {
            // With no entry for the tid, the step callback is told instead, with the tid in its
            // message.
            DataStats.getStepCallBack().step(tid, 204, "tid:" + tid);
        }
    }


    public void changeAppDataFlag(int appId, int flag) {
        for (TidConfig tidConfig : tidConfigs) {
            // Matches tids whose integer quotient by 10000 equals appId, e.g. tid 123450001 for
            // appId 12345; only tidConfigs is scanned, and the file is rewritten even when nothing
            // matched.
            if (tidConfig.getTid() / 10000 == appId) {
                tidConfig.getConfig().setDataFlag(flag);
                tidConfig.getConfig().incrementSendCounter();
            }
        }

        onDataChange();
    }

    /**
     * A flag of -1 hides the entry from checkConfig, and resetting push time and send counter
     * restarts both the time and count checks from now; an unknown tid changes nothing but still
     * rewrites the file.
     */
    public void resetDataFlag(long tid) {
        TidConfig config = findConfigByTid(tid);
        if (config != null) {
            config.getConfig().setDataFlag(-1);
            config.getConfig().setPushTime(System.currentTimeMillis());
            config.getConfig().setSendCounter(0);
        }
        onDataChange();
    }

    public synchronized TidConfig findConfigByTid(long tid) {
        for (TidConfig config : tidConfigs) {
            if (config.getTid() == tid) {
                return config;
            }
        }
        return null;
    }

    public synchronized TidConfig findConfigByAppId(long appId) {
        for (TidConfig config : tidConfigs) {
            if (null == config) {
                continue;
            }
            // A non-zero short tid must equal appId exactly; otherwise the decimal text of the tid
            // is matched by prefix, so appId 12 matches tid 1234 and also tid 120, and the first
            // such entry in list order wins.
            if (0 != config.getShortTid()) {
                if (config.getShortTid() == appId) {
                    return config;
                }
            } else {
                //按 tid 的前缀匹配
                String tidStr = config.getTid() + "";
                if (tidStr.startsWith(appId + "")) {
                    return config;
                }
            }

        }
        return null;
    }

    /**
     * Never returns null: the fallback made here has push duration 10 * 60 * 1000 = 600000 ms, url
     * hash 100, stream flag 1 and network flag 0, and is added to genConfigs without saving, so it
     * reaches the file only with the next onDataChange.
     */
    public TidConfig queryOrGenConfigByTid(long tid) {
        TidConfig config = findConfigByTid(tid);
        if (config == null) {
            config = findGenConfigByTid(tid);
        }
        if (config == null) {
            PushConfig conf = new PushConfig();
            conf.setPushDuration(10 * 60 * 1000);
            conf.setUrHash(100);
            conf.setStreamFlag(1);
            conf.setNetWorkFlag(0);
            config = new TidConfig(tid, conf);
            genConfigs.add(config);
        }
        return config;
    }

    /**
     * Overwrites the encrypted file with both lists; if building the JSON fails, empty data is
     * written instead.
     */
    public void onDataChange() {
        String path = getConfigPath();
        String data;
        try {
            JSONObject obj = new JSONObject();

            JSONArray ay;

            ay = new JSONArray();
            for (TidConfig config : genConfigs) {
                ay.put(serializeConfig(config));
            }
            obj.put("gen", ay);

            ay = new JSONArray();
            for (TidConfig c : tidConfigs) {
                ay.put(serializeConfig(c));
            }
            obj.put("tfg", ay);
            data = obj.toString();

        } catch (Exception ignore) {
            data = "";
        }

        CacheCipher.writeEncrypted(path, data);
    }

    /**
     * Each top-level key is a tid in decimal mapping to an object with required "cv", "ur", "iw"
     * and "ct" and optional limits; a key that is not a number or lacks a required field ends the
     * loop, but changes applied so far are still saved and submitted.
     */
    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    public synchronized void setServerData(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        boolean reset = true;
        try {
            JSONObject obj = new JSONObject(content);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                int tid = Integer.parseInt(key);
                TidConfig cmd = findConfigByTid(tid);
                // A tid seen for the first time gets a new entry in tidConfigs, which takes the
                // data flag of its fallback entry if one exists.
                if (cmd == null) {
                    cmd = new TidConfig();
                    cmd.setTid(tid);

                    TidConfig gen = findGenConfigByTid(tid);
                    if (gen != null) { //继承来自g的控制命令
                        cmd.getConfig().setDataFlag(gen.getConfig().getDataFlag());
                    }

                    tidConfigs.add(cmd);
                }
                JSONObject subObj = obj.getJSONObject(key);
                int pushDuration = subObj.getInt("cv");
                int urHash = subObj.getInt("ur");
                if (subObj.has("gmin")) {
                    cmd.getConfig().setGMin(subObj.getInt("gmin"));
                }
                if (subObj.has("gmax")) {
                    cmd.getConfig().setGMax(subObj.getInt("gmax"));
                }
                if (subObj.has("enmin")) {
                    cmd.getConfig().setEnMin(subObj.getInt("enmin"));
                }
                if (subObj.has("enmax")) {
                    cmd.getConfig().setEnMax(subObj.getInt("enmax"));
                }
                int netFlag = subObj.getInt("iw");
                int sFlag = subObj.getInt("ct");
                if (subObj.has("num")) {
                    cmd.getConfig().setEventCount(subObj.getInt("num")); //mi
                }
                if (subObj.has("s")) {
                    // "s" is in minutes; example: 30 becomes 1800000 ms, stored on this entry and
                    // also set as the global session interval.
                    long interval = subObj.getInt("s") * 60000L;
                    cmd.getConfig().setSessionInterval(interval);
                    DataStats.setSessionInterval(interval);
                }
                if (subObj.has("el")) {
                    cmd.getConfig().setEncryptLevel(subObj.getInt("el"));
                }
                // "cv" is in minutes. Example: 5 becomes 300000 ms. -1 stays PUSH_TIME_ERROR.
                cmd.getConfig().setPushDuration(pushDuration == -1 ? PUSH_TIME_ERROR : pushDuration * 60000L);
                cmd.getConfig().setUrHash(urHash);
                cmd.getConfig().setStreamFlag(sFlag);
                cmd.getConfig().setNetWorkFlag(netFlag);
                // reset stays true only while every key so far has had a "cv" of -1.
                if (pushDuration != -1) {
                    reset = false;
                }
            }
            // When no tid carried a real duration, including an object with no keys, tids 0 to 10
            // are set to PUSH_TIME_ERROR; an exception earlier in the loop skips this step.
            if (reset) {
                initDefaultConfigs(PUSH_TIME_ERROR);
            }
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
        }

        // Runs even after a parse error, so partial changes are saved before
        // AthenaAnalytics.submitAll is called.
        onDataChange();
        AthenaAnalytics.submitAll();
    }

    public boolean isPkgNameNeedHash(int tid) {
        int localHash = Math.abs(ConfigManager.getInstance().getUuid().hashCode()) % 100;
        TidConfig config = findConfigByTid(tid);
        // Returns false only when the config exists and the UUID hash lies strictly between
        // enMin and enMax. Example: 10 and 50 give false for hashes 11 to 49.
        if (config == null || !(localHash > config.getConfig().getEnMin() && localHash < config.getConfig().getEnMax())) {
            return true;
        } else {
            return false;
        }
    }
}
