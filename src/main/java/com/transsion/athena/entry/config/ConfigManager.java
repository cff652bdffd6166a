/*
 * Keeps one lazily created, process-wide set of upload settings (push interval and timing, size
 * threshold, retry and fetch values, flags, a global URL, key strings and a device identifier) and
 * stores it as one encrypted JSON object. getInstance decrypts the file on first use and passes it
 * to loadFromJson; an absent or empty file gives the field defaults. Each setter, updateFromServer
 * and getUuid on change call save, which serialises all fields at once. updateFromServer applies a
 * server reply, passes per-tid upload URLs to AppConfig's TidConfig objects, notifies AppConfig
 * and replaces the key lists. Only getInstance takes LOCK.
 */
package com.transsion.athena.entry.config;

import app.athena.upload.FileUploader;
import app.athena.util.AthenaUtils;
import app.cache.crypto.CacheCipher;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.data.DataStats;
import com.transsion.core.CoreUtil;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide settings for uploads, kept encrypted in global.cfg under the config folder. Every
 * setter rewrites the whole file.
 */
public class ConfigManager {

    /**
     * Held only while getInstance checks and builds the single instance.
     */
    private static final Object LOCK = new Object();

    private static ConfigManager instance;
    /**
     * -1 means no push recorded yet, so getPushState returns 1 until setLastPushTime stores a
     * time.
     */
    private long lastPushTime = -1;
    /**
     * Default 43,200,000 ms (12 hours); updateFromServer replaces it with the reply's "cv" hours
     * times 3,600,000.
     */
    private long refreshInterval = 12 * 3600 * 1000;
    /**
     * Default 150,000 bytes; updateFromServer sets it to the reply's kilobytes times 1024, and
     * only when that product is above zero.
     */
    private long threshold = 150 * 1000;//阈值:150kb
    /**
     * These values, with once and deviceReported, are only stored and returned here; save writes
     * them as "rt", "ft", "once" and "dd".
     */
    private int retryCount = 0;
    private long fetchTime = 0;
    private boolean once = true;
    private boolean deviceReported = false;
    private String globalUrl = "";
    /**
     * Below 1 when the file lacks "version", which makes loadFromJson clear the data folder and
     * store 1.
     */
    private int version = 0;
    /**
     * keys holds keyList's entries as bytes in the platform charset. Change both lists
     * together.
     */
    public List<String> keyList = new ArrayList<>();
    public List<byte[]> keys = new ArrayList<>();
    /**
     * Null until the file holds "uuid" or getUuid picks a value.
     */
    private String uuid;

    /**
     * Creates the config folder so the later encrypted write has a place to go.
     */
    private static String getConfigPath() {
        String path = CoreUtil.getContext().getFilesDir() + File.separator + DataStats.configDirName + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path + "global.cfg";
    }

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                // An empty result skips loading, so a missing or unreadable file leaves instance
                // null and the default object is made below.
                String content = CacheCipher.readDecrypted(new File(getConfigPath()));
                if (!TextUtils.isEmpty(content)) {
                    try {
                        // Assigned before loading, so if the rebuild below throws, the partly
                        // filled object is still the one returned.
                        instance = new ConfigManager();
                        instance.loadFromJson(content);
                        // Rebuilds keys from keyList so the two lists keep the same size and
                        // order.
                        instance.keys.clear();
                        for (int i = 0; i < instance.keyList.size(); i++) {
                            instance.keys.add(instance.keyList.get(i).getBytes());
                        }
                    } catch (Exception e) {
                        AthenaUtils.logger.e(Log.getStackTraceString(e));
                    }
                }
            }
            // A default object is not saved until some setter or getUuid calls save.
            if (instance == null) {
                instance = new ConfigManager();
            }
            return instance;
        }
    }

    /**
     * Key names here must match loadFromJson: "pd", "th", "once", "pt", "rt", "ft" and "dd" are
     * read without a has check, so dropping one makes the next load throw and skip the rest.
     */
    private void save() {

        String path = getConfigPath();
        String data;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pd", refreshInterval);
            jsonObject.put("th", threshold);
            jsonObject.put("once", once);
            jsonObject.put("pt", lastPushTime);
            jsonObject.put("rt", retryCount);
            jsonObject.put("ft", fetchTime);
            jsonObject.put("dd", deviceReported);
            LogUtils.i("uuid--6 "+ uuid);
            // With uuid null, org.json drops the "uuid" key, and loadFromJson's has check then
            // leaves uuid null.
            jsonObject.put("uuid", uuid);
            jsonObject.put("globalUrl", globalUrl);
            jsonObject.put("version", version);
            JSONArray jsonArray = new JSONArray();
            for (String p : keyList) {
                jsonArray.put(p);
            }
            jsonObject.put("p", jsonArray);
            data = jsonObject.toString();
        } catch (Exception e) {
            // An empty string is then encrypted and written, which getInstance treats like a
            // missing file on the next start.
            data = "";
        }
        CacheCipher.writeEncrypted(path, data);
    }

    public long getThreshold() {
        return threshold;
    }

    public boolean isOnce() {
        return once;
    }

    public void setLastPushTime(long lastPushTime) {
        this.lastPushTime = lastPushTime;
        save();
    }

    /**
     * 1.首次推送
     * 2.立即推送(触发)
     * 3.等待(未触发)
     */
    public int getPushState() {
        // Example: interval 43,200,000 and the last push 50,000,000 ms ago gives 2; 1,000,000 ms
        // ago gives 3; a clock set back makes during negative and gives 3.
        if (lastPushTime == -1 || refreshInterval == -1) return 1;
        long during = System.currentTimeMillis() - lastPushTime;
        if (during >= refreshInterval) return 2;
        return 3;
    }

    public void setDeviceReported(boolean deviceReported) {
        this.deviceReported = deviceReported;
        save();
    }

    public boolean isDeviceReported() {
        return deviceReported;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        save();
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setFetchTime(long fetchTime) {
        this.fetchTime = fetchTime;
        save();
    }

    public long getFetchTime() {
        return fetchTime;
    }

    /**
     * Empty input changes nothing. A missing required key throws, the catch below keeps the fields
     * already set, and the version step is skipped.
     */
    public void loadFromJson(String data) {
        LogUtils.i("uuid--5 "+data);
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);

                refreshInterval = jsonObject.getLong("pd");
                threshold = jsonObject.getLong("th");
                once = jsonObject.getBoolean("once");
                lastPushTime = jsonObject.getLong("pt");
                retryCount = jsonObject.getInt("rt");
                fetchTime = jsonObject.getLong("ft");
                deviceReported = jsonObject.getBoolean("dd");
                if (jsonObject.has("uuid")) {
                    uuid = jsonObject.getString("uuid");
                    LogUtils.i("uuid--4 "+uuid);
                }
                if (jsonObject.has("globalUrl")) {
                    globalUrl = jsonObject.getString("globalUrl");
                }
                if (jsonObject.has("version")) {
                    version = jsonObject.getInt("version");
                }
                // Without "p" both key lists keep their current contents.
                if (jsonObject.has("p")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("p");
                    keyList.clear();
                    keys.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        keyList.add(jsonArray.getString(i));
                        keys.add(jsonArray.getString(i).getBytes());
                    }
                }

                // A version that is missing or below 1 clears the app's own data folder
                // once. Version 1 is then saved, with the keys read above, so the clear does not
                // repeat.
                if (version < 1){
                    FileUploader.clearDir(DataStats.getCustomDir());
                    version = 1;
                    save();
                }
            }
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
        }

    }

    /**
     * Example: "cv" 24 becomes 86,400,000 ms and "threshold" 200 becomes 204,800 bytes. Steps run
     * in order, so a failure keeps whatever was applied before it.
     */
    public void updateFromServer(String data) {
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                refreshInterval = jsonObject.getLong("cv") * 60 * 60 * 1000;
                long refreshThreshold = jsonObject.getLong("threshold") * 1024;
                // Zero or negative kilobytes keep the previous threshold.
                if (refreshThreshold > 0) {
                    threshold = refreshThreshold;
                    save();
                }
                int refreshOnce = jsonObject.getInt("once");
                once = refreshOnce == 1;
                // The interval, threshold and once value are on disk before "networks" is parsed,
                // so a bad networks block still keeps them.
                save();
                //获取新规则
                JSONObject network = jsonObject.getJSONObject("networks");
                globalUrl = network.getString("url");
                JSONObject tidsObject = network.getJSONObject("tids");
                Iterator<String> tidKeys = tidsObject.keys();
                while (tidKeys.hasNext()) {
                    String tidKey = tidKeys.next();
                    String tidUrl = tidsObject.getString(tidKey);
                    // A non-numeric tid key throws here, skipping the remaining tids, onDataChange
                    // and the key update.
                    TidConfig config = AppConfig.getInstance().findConfigByTid(Long.parseLong(tidKey));
                    // Tids with no matching TidConfig are ignored.
                    if (config != null) {
                        config.setUploadUrl(tidUrl);
                    }
                }
                // Runs after every matching TidConfig has its upload URL and before the keys are
                // replaced.
                AppConfig.getInstance().onDataChange();
                //自定义密钥
                if (jsonObject.has("p")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("p");
                    keyList.clear();
                    keys.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        keyList.add(jsonArray.getString(i));
                        keys.add(jsonArray.getString(i).getBytes());
                    }
                }
            }
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
        }
        // Runs even after a failure, storing the fields changed so far.
        save();
    }

    /**
     * Picks the id in order: a non-empty GAID wins and is saved when it differs; otherwise the
     * stored uuid is kept; with both empty the Android ID, then a random UUID, is used.
     */
    public String getUuid() {
        String gaid = DeviceInfo.getGAId();
        if (TextUtils.isEmpty(gaid) && TextUtils.isEmpty(uuid)) {
            // This fallback is kept in memory and reaches the file only on a later save.
            uuid = DeviceInfo.getAndroidID();
            LogUtils.i("uuid--1 "+uuid);
            if (TextUtils.isEmpty(uuid)) {
                uuid = AthenaUtils.randomUuid();
                LogUtils.i("uuid--2 "+uuid);
            }
        }
        if (!gaid.equals(uuid) && !TextUtils.isEmpty(gaid)) {
            uuid = gaid;
            LogUtils.i("uuid--3 "+uuid);
            save();
        }
        return uuid;
    }

    public String getGlobalUrl() {
        return globalUrl;
    }
}
