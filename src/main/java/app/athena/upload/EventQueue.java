package app.athena.upload;

import android.text.TextUtils;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.ConfigManager;

import java.io.File;
import java.util.List;

/**
 * The worker's exchanges with the collection server: uploads of the files marked for upload and
 * the settings requests. Its methods run on the worker thread.
 */
public class EventQueue {

    /**
     * Posts each file whose name holds "upload"; a file that is not taken stays for the next try.
     */
    public void trigger() {
        List<File> files = FileUploader.listSortedFiles(CacheManager.getCacheDir());
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.contains("upload")) {
                continue;
            }
            // The tid is the text between the two-character prefix and the first '-':
            // "f_1026-upload" gives 1026. A name without '-' or without a number there throws.
            long tid = Long.parseLong(name.substring(2, name.indexOf('-')));
            // Chosen once, so the read and the post get the same index.
            int index = FileUploader.randomIndex();
            String body = FileUploader.readEncodedFile(tid, file, index);
            // Names starting with "f_" post with the first flag set. The file is renamed and
            // deleted only when the post is taken.
            if (FileUploader.postData(name.startsWith("f_"), tid, body, FileUploader.readCount(file), index)) {
                FileUploader.renameAndDelete(file);
            }
        }
    }

    public void postConfigRequest(int id) {
        String answer = FileUploader.postConfig(DataStats.serverUrl + "/config", "{\"id\":" + id + "}");
        // The answer goes to AppConfig even when it is empty, unlike the global request below.
        AppConfig.getInstance().setServerData(answer);
    }

    public void postGlobalConfigRequest() {
        String answer = FileUploader.postConfig(DataStats.serverUrl + "/global", "{}");
        // An empty answer leaves the settings and the last push time unchanged.
        if (!TextUtils.isEmpty(answer)) {
            ConfigManager.getInstance().updateFromServer(answer);
            ConfigManager.getInstance().setLastPushTime(System.currentTimeMillis());
        }
    }
}
