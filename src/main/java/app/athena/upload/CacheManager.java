/*
 * Writes event records into per-tid cache files and later marks those files for upload. saveRecord
 * keeps the total cache size under a limit, then appends each record to a file chosen by
 * resolveFileName, either at once or through a static pending buffer that flushPending writes
 * grouped by path. upload walks the sorted cache files and renames the matching ones with an
 * "upload" suffix so they are no longer appended to. It then triggers the worker's event queue.
 * All state is static and shared, and init is expected before saving, though getCacheDir can build
 * the directory path lazily.
 */
package app.athena.upload;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.cache.crypto.FileStore;
import app.athena.util.AthenaUtils;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.data.submit.Submitter;
import com.transsion.athena.entry.event.EventRecord;
import com.transsion.core.CoreUtil;
import com.transsion.ga.AthenaWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class CacheManager {

    /**
     * Internal cache directory path, set by init or lazily by getCacheDir; a custom directory can
     * override it when returned.
     */
    private static String cacheDir;
    /**
     * Cache size cap from init, never below DataStats.minCacheLimit.
     */
    private static long sizeLimit;

    /**
     * Records waiting for flushPending when batching is on; pendingCount counts those added since
     * the last flush.
     */
    private static ArrayList<PendingRecord> pendingRecords = new ArrayList<>();
    private static int pendingCount = 0;

    /**
     * Last measured cache size, reused for up to 100 calls of getTotalSize; 0 forces a fresh
     * measurement.
     */
    private static long totalSizeCache = 0;
    private static int sizeCheckCount = 0;

    /**
     * Raises a limit below the floor to DataStats.minCacheLimit and creates the internal cache
     * directory if it is missing.
     */
    public static void init(Context context,
                            long limit) {
        sizeLimit = limit;

        if (limit < DataStats.minCacheLimit) {
            sizeLimit = DataStats.minCacheLimit;
        }

        cacheDir = context.getFilesDir() + File.separator + DataStats.cacheDirName;
        File file = new File(getCacheDir());
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * The app's custom directory wins only while uploads are allowed; otherwise the internal path
     * is used, and it is built from CoreUtil's context if init hasn't run.
     */
    public static String getCacheDir() {
        if (!DataStats.isUploadForbidden() && !TextUtils.isEmpty(DataStats.getCustomDir())) {
            return DataStats.getCustomDir();
        }

        if (cacheDir == null) {
            cacheDir = CoreUtil.getContext().getFilesDir() + File.separator + DataStats.cacheDirName;
        }

        return cacheDir;
    }

    /**
     * Trims the cache before writing, so the new record can push the total over the limit until a
     * later save.
     */
    public static synchronized boolean saveRecord(boolean isForeground, long tid, String record) {
        File cacheFolder = new File(getCacheDir());
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }

        long size = getTotalSize();
        // A size the app set with setMaxCacheSize replaces the init limit, down to the floor. After
        // a trim the cached total is stale, so the next save measures again.
        long limit = DataStats.maxCacheSize > 0 ? Math.max(DataStats.maxCacheSize, DataStats.minCacheLimit) : sizeLimit;
        // For example, a measured 12 MB against a 10 MB limit asks trimFiles to free 2 MB.
        if (size > limit) {
            FileUploader.trimFiles(getCacheDir(), size - limit);
            totalSizeCache = 0;
        }

        // The prefix separates foreground ("f_") from background ("r_") files, and upload filters
        // on it.
        String type = "r_";
        if (isForeground) {
            type = "f_";
        }

        // With batchSize 0 or 1 each record is appended straight to disk; larger values buffer it
        // in memory.
        if (DataStats.batchSize <= 1) {
            String filePath = getCacheDir() + File.separator + resolveFileName(type, tid + "");

            FileStore fileStore = new FileStore(filePath);
            fileStore.append(record);
        } else {
            String filePath = null;
            // Reuses the path of a pending record with the same tid, so a batch for one tid goes
            // to one file even before it exists on disk.
            for (PendingRecord pendingRecord : pendingRecords) {
                if (pendingRecord.tid == tid) {
                    filePath = pendingRecord.path;
                }
            }

            if (TextUtils.isEmpty(filePath)) {
                filePath = getCacheDir() + File.separator + resolveFileName(type, tid + "");
            }

            pendingRecords.add(new PendingRecord(tid, filePath, record));
            pendingCount++;

            // With batchSize 5, the fifth buffered record triggers the write.
            if (pendingCount >= DataStats.batchSize) {
                flushPending();
            }
        }

        return false;
    }

    /**
     * Writes all pending records with one append per distinct path. Each outer pass takes the
     * newest remaining record's path and pulls every record with that path. For example, [A@p1,
     * B@p2, C@p1] yields "A\nC" to p1, then "B" to p2.
     */
    public static void flushPending() {
        pendingCount = 0;
        StringBuilder builderPath = new StringBuilder();
        StringBuilder builderRecord = new StringBuilder();

        while (pendingRecords.size() > 0) {
            builderPath.setLength(0);
            builderRecord.setLength(0);
            // Walking from the end lets remove(i) run without skipping the entries still to visit.
            for (int i = pendingRecords.size() - 1; i >= 0; i--) {
                if (builderPath.length() == 0) {
                    builderPath.append(pendingRecords.get(i).path);
                    builderRecord.append(pendingRecords.get(i).content);
                    pendingRecords.remove(i);
                } else if (builderPath.toString().equals(pendingRecords.get(i).path)) {
                    // walking back from the newest, each older record goes in front
                    builderRecord.insert(0, "\n");
                    builderRecord.insert(0, pendingRecords.get(i).content);
                    pendingRecords.remove(i);
                }
            }

            // An empty joined text ends the flush at once, leaving any other groups in the buffer.
            if (builderRecord.length() > 0) {
                FileStore fileStore = new FileStore(builderPath.toString());
                fileStore.append(builderRecord.toString());
            } else {
                return;
            }

        }
    }

    /**
     * Returns the name of an existing file for this prefix and tid that can still be appended to,
     * or a new name. Files already renamed for upload are never picked. For tid 42 and "f_", it
     * picks "f_42-" if that file is under 900 KB and appendable; if not, it tries the next match,
     * else it returns the longest matching name plus "-", such as "f_42--".
     */
    private synchronized static String resolveFileName(String type, String idStr) {
        File[] files = new File(getCacheDir()).listFiles();

        String filePath = type + idStr + "-";

        // A one-digit tid skips the scan and always gets the plain prefix name.
        if (idStr.length() >= 2) {
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.startsWith(type + idStr + "-")
                        && !fileName.contains("upload")) {

                    if (file.length() < 900 * 1024) {
                        FileStore fileStore = new FileStore(file.getPath());
                        if (fileStore.isAppendable()) {
                            filePath = fileName;
                            return filePath;
                        }
                    }

                    // Keeps the longest full name seen, so the new name is one "-" longer than any
                    // existing one.
                    if (filePath.length() <= fileName.length()) {
                        filePath = fileName + "-";
                    }
                }
            }
        }

        return filePath;
    }

    /**
     * Only files of the current tid and mode are handled. uploadEvent becomes true when a file is
     * skipped for its mode, moved, dropped as oversized or renamed for upload. A non-null callback
     * is cast to Submitter. Any exception, including a tid that doesn't fit an int, stops the
     * loop, is logged and is reported with step 112.
     */
    public synchronized static boolean upload(long currentTid, boolean currentForeground, UploadCallback uploadCallback) {
        boolean uploadEvent = false;
        List<File> files = FileUploader.listSortedFiles(getCacheDir());
        AthenaUtils.logger.i("TEST: upload tid " + currentTid);

        if (files.size() == 0) {
            AthenaUtils.logger.i("TEST: no file to upload");
            return uploadEvent;
        }

        int tid = 0;

        try {
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    String fileSimpleName = fileName.substring(fileName.lastIndexOf("/") + 1);

                    // Files of the other mode stay for a later upload
                    if (!currentForeground || !fileSimpleName.startsWith("f_")) {
                        // Foreground handles only "f_" files and background only "r_" files; any
                        // other file is counted as pending work.
                        if (currentForeground || !fileSimpleName.startsWith("r_")) {
                            uploadEvent = true;
                            continue;
                        }
                    }

                    long fileSize = file.length();
                    // The tid is the text between the two-character prefix and the first "-":
                    // "f_42-upload…" gives 42.
                    String tidStr = fileSimpleName.substring(2, fileSimpleName.indexOf('-'));
                    tid = Integer.parseInt(tidStr);

                    if (tid == currentTid) {
                        DataStats.getStepCallBack().step(currentTid, 105, "size:" + fileSize);
                        AthenaUtils.logger.i("TEST: file size " + fileSize);

                        // While uploads are forbidden, a file is copied to the custom directory
                        // and removed; with no custom directory it stays in place.
                        if (DataStats.isUploadForbidden()) {
                            AthenaUtils.logger.w("Forbid upload data by app.");
                            if (!TextUtils.isEmpty(DataStats.getCustomDir())) {
                                File dir = new File(DataStats.getCustomDir());
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                AthenaUtils.logger.w("move file " + file.getPath() + "to " + DataStats.getCustomDir());
                                FileUploader.copyFile(file.getPath(), DataStats.getCustomDir() + File.separator + fileSimpleName);
                                FileUploader.renameAndDelete(file);
                                uploadEvent = true;
                            }
                            continue;
                        }

                        // A file of 1800 KB or more is removed without being uploaded.
                        if (fileSize >= 1800 * 1024) {
                            DataStats.getStepCallBack().step(currentTid, 203, "file:" + fileSimpleName + " size:" + file.length());
                            FileUploader.renameAndDelete(file);
                            uploadEvent = true;
                            AthenaWorker.getInstance().getEventQueue().trigger();
                            continue;
                        }

                        int count = FileUploader.readCount(file);

                        if (uploadCallback != null) {
                            Submitter submitter = (Submitter) uploadCallback;
                            // A failed network check leaves the file for a later call.
                            if (!submitter.checkNetwork(tidStr, count)) {
                                continue;
                            }
                        }

                        DataStats.getStepCallBack().step(currentTid, 106, "file:" + fileSimpleName + " Line:" + count);

                        // The "upload" suffix with a timestamp hides the file from resolveFileName
                        // and prevents a second rename.
                        if (!fileSimpleName.contains("upload")
                                && file.renameTo(new File(file.getPath() + "upload" + System.currentTimeMillis()))) {
                            uploadEvent = true;
                        }

                        AthenaWorker.getInstance().getEventQueue().trigger();

                    }
                }
            }
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
            DataStats.getStepCallBack().step(tid, 112, "SubmitError:" + e.getMessage());
        }

        return uploadEvent;
    }


    /**
     * The cached figure isn't increased by writes, so it can lag actual usage until the next
     * measurement.
     */
    public static long getTotalSize() {

        if (totalSizeCache != 0 && sizeCheckCount < 100) {
            sizeCheckCount++;
            return totalSizeCache;
        }

        sizeCheckCount = 0;
        // Counts the event record directory as well as the cache directory against the limit.
        totalSizeCache = FileUploader.getDirSize(getCacheDir())
                + FileUploader.getDirSize(EventRecord.getDirPath());

        return totalSizeCache;
    }

    /**
     * One buffered record: its tid, target file path and text.
     */
    private static class PendingRecord {
        long tid;
        String path;
        String content;

        PendingRecord(long tid,
                      String path,
                      String content) {
            this.tid = tid;
            this.path = path;
            this.content = content;
        }
    }

    /**
     * Has no methods; upload treats any non-null instance as a Submitter.
     */
    public interface UploadCallback {

    }

}
