/*
 * Moves recorded data from local files to an upload server and keeps the local store in check. A
 * file is read through FileStore and, when the tid's encrypt level is not 0, encrypted with a key
 * picked by index and Base64 encoded. postData then sends it over HTTP(S), gzipped once it reaches
 * a size threshold, with headers for the tid, point count, MD5 and key index. The key index from
 * randomIndex selects the key in readEncodedFile, and postData sends that index plus one.
 * postConfig and postData share one lazily built SSL socket factory. Every deletion goes through
 * renameAndDelete, which renames a file to a timestamp before deleting it.
 */
package app.athena.upload;

import app.cache.crypto.ByteCipher;
import app.cache.crypto.FileStore;
import app.athena.net.SslHelper;
import app.athena.util.AthenaUtils;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.ConfigManager;
import com.transsion.core.CoreUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * All members are static, so the only shared state is the digit pattern and the cached socket
 * factory.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class FileUploader {

    /**
     * Takes the wall clock modulo the key count, so the index is always a valid position in the
     * list readEncodedFile will use: configured keys when any exist, else the default keys.
     * Example: a clock of 1000 ms with 3 keys gives 1000 % 3 = 1.
     */
    public static int randomIndex() {
        if (ConfigManager.getInstance().keys.size() > 0) {
            return (int) (System.currentTimeMillis() % ConfigManager.getInstance().keys.size());
        } else {
            return (int) (System.currentTimeMillis() % DataStats.defaultKeys.size());
        }
    }

    /**
     * Returns "" for a missing file. The index must fit whichever key list is chosen here, and
     * that choice matches randomIndex. The cipher is built before the level check, so an
     * out-of-range index throws even when no encryption happens.
     */
    public static String readEncodedFile(long tid, File f, int index) {
        if (!f.exists()) {
            return "";
        }
        FileStore fileStore = new FileStore(f.getPath());
        ByteCipher c;
        if (ConfigManager.getInstance().keys.size() > 0) {
            c = new ByteCipher(ConfigManager.getInstance().keys.get(index));
        } else {
            c = new ByteCipher(DataStats.defaultKeys.get(index));
        }

        String content = fileStore.read();
        int level = AppConfig.getInstance().findConfigByTid(tid).getConfig().getEncryptLevel();
        if (level == 0) {
            return content;
        }
        // Base64 with NO_WRAP keeps the ciphertext on a single line with no inserted line breaks.
        byte[] out = c.encrypt(content);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Finds the first run of digits in a file name, which trimFiles uses to decide whether a file
     * may be removed.
     */
    private static Pattern digitPattern = Pattern.compile("\\d+");

    /**
     * Created on the first HTTPS request and then reused by both posting methods. If
     * SslHelper.createContext returns null, the field stays null, the connection keeps its
     * defaults, and creation is tried again on the next request.
     */
    private static SSLSocketFactory sslSocketFactory = null;

    /**
     * Only files are deleted: deleteRecursive descends into subdirectories but never removes a
     * directory, so the empty tree remains.
     */
    public static void clearDir(String event) {
        deleteRecursive(new File(event));
    }

    /**
     * 递归删除目录
     */
    private static void deleteRecursive(File f) {
        // A null, missing or plain-file argument is ignored.
        if (f == null || !f.exists() || !f.isDirectory()) {
            return;
        }
        if (f.listFiles() == null) {
            return;
        }
        for (File file : f.listFiles()) {
            if (file.isFile()) {
                renameAndDelete(file);
            } else if (file.isDirectory()) {
                deleteRecursive(file);
            }
        }
    }

    /**
     * 获取文件夹大小
     */
    static long getDirSize(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        return computeDirSize(file);
    }

    /**
     * 计算文件夹大小
     */
    private static long computeDirSize(File file) {
        // Null, missing, non-directory and unlistable paths all count as 0 rather than failing.
        if (file == null) {
            return 0;
        }
        if (!file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return 0;
        }
        if (file.listFiles() == null) {
            return 0;
        }

        long size = 0;
        for (File f : file.listFiles()) {
            if (f.isFile()) {
                size += f.length();
            } else if (f.isDirectory()) {
                size += computeDirSize(f);
            }
        }
        return size;
    }

    /**
     * 调整目录大小
     */
    static void trimFiles(String path, long size) {
        // Walks every file in the tree oldest first and removes old files until at least size
        // bytes have been freed. Example: size 300 with files a12 (200 bytes), b5 and c20 (150
        // bytes): a12 leaves 100, b5 is kept, c20 leaves -50, and the loop deletes nothing more.
        List<File> files = listSortedFiles(path);
        for (File f : files) {
            if (f.isFile()) {
                //取文件名中的数字
                int index = -1;
                Matcher matcher = digitPattern.matcher(f.getName());
                // A name without digits keeps index -1 and is never deleted. A digit run beyond
                // the int range makes Integer.valueOf throw NumberFormatException out of this
                // method.
                if (matcher.find()) {
                    index = Integer.valueOf(matcher.group());
                }
                //数字大于10的文件被删除,直到需要释放的大小用完
                if (size > 0 && index > 10) {
                    // The length is subtracted before the delete and whatever its result, so a
                    // failed delete still counts toward the quota.
                    size = size - f.length();
                    renameAndDelete(f);
                }
            }
        }
    }


    /**
     * 重新命名后删除文件
     */
    static boolean renameAndDelete(File file) {
        // The check is a substring test, so any file whose parent path contains the app's internal
        // files directory is renamed and deleted without a lock. Returns true only when the delete
        // under the new name succeeds. The renameTo result is ignored: if the rename fails, the
        // delete targets a missing path, returns false, and the original stays.
        if (file.getParent().contains(CoreUtil.getContext().getFilesDir().getPath())) {
            String parent = file.getParent();
            String newPath = parent + File.separator + System.currentTimeMillis();
            File newFile = new File(newPath);
            file.renameTo(newFile);
            return newFile.delete();
        }
        RandomAccessFile in = null;
        FileChannel ch = null;
        FileLock fl = null;
        try {
            in = new RandomAccessFile(file.getPath(), "rw");
            ch = in.getChannel();
            // The lock is held across the rename and the delete. The finally block releases the
            // lock, then the channel, then the file. Any exception falls through to return false.
            fl = ch.lock();
            String ran = file.getParent() + File.separator + System.currentTimeMillis();
            File newFile = new File(ran);
            file.renameTo(newFile);
            return newFile.delete();
        } catch (Exception e) {
            AthenaUtils.logger.i("复制单个文件操作出错");
            e.printStackTrace();
        } finally {
            if (fl != null) {
                try {
                    fl.release();
                } catch (IOException e) {
                    AthenaUtils.logger.i("File to release file lock");
                }
            }
            if (ch != null) {
                try {
                    ch.close();
                } catch (IOException e) {
                    AthenaUtils.logger.i("File to release file channel");
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AthenaUtils.logger.i("File to release file RandomAccessFile");
                }
            }
        }
        return false;
    }

    /**
     * 列出指定目录中所有已经排好序的文件
     */
    public static List<File> listSortedFiles(String path) {
        // Returns a flat list of every file in the tree, oldest modification first, or null for a
        // null path. Collections.sort is stable, so files with equal times keep their collection
        // order. If sorting fails, the unsorted list is returned.
        List<File> files = collectFiles(path, new ArrayList<File>());
        if (files != null && files.size() > 0) {
            try {
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        int result;
                        if (file1.lastModified() < file2.lastModified()) {
                            result = -1;
                        } else if (file1.lastModified() == file2.lastModified()) {
                            result = 0;
                        } else {
                            result = 1;
                        }
                        return result;
                    }
                });
            } catch (Exception e) {
                AthenaUtils.logger.e(Log.getStackTraceString(e));
            }
        }
        return files;
    }


    /**
     * Appends files depth first into the caller's list and returns that same list. Directories are
     * not added. A path that is a plain file adds nothing.
     */
    public static List<File> collectFiles(String path, List<File> result) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // 如果这个路径是文件夹
        if (file.isDirectory()) {
            // 获取路径下的所有文件
            File[] files = file.listFiles();
            for (File f : files) {
                // 如果还是文件夹 递归获取里面的文件 文件夹
                if (f.isDirectory()) {
                    collectFiles(f.getAbsolutePath(), result);
                } else {
                    result.add(f);
                }
            }
        }
        return result;
    }

    /**
     * 发送config 信息,返回响应内容
     *
     * @param url  请求地址
     * @param data post的数据
     * @return 响应内容
     */
    static String postConfig(String url, String data) {
        // A null body is sent as an empty string, though the log below prints the original value.
        // Returns the response body only on HTTP 200, else "". The network-error flag is cleared
        // after any completed exchange whatever the status, and set on any Throwable.
        String result = "";
        if (data != null) {
            result = data;
        }
        // Progress steps are reported before connecting, after the status arrives and with the
        // body.
        DataStats.getStepCallBack().step(0, 160, "url:" + url);
        HttpURLConnection connection = null;
        StringBuilder sb = new StringBuilder();
        try {
            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();

            if (connection instanceof HttpsURLConnection) {
                if (sslSocketFactory == null) {
                    SSLContext sslContext = SslHelper.createContext();
                    if (sslContext != null) {
                        sslSocketFactory = sslContext.getSocketFactory();
                    }
                }
                if (sslSocketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(SslHelper.hostnameVerifier);
                }
            }

            connection.setRequestProperty("accept", "*/*");
            // Content-Length counts the UTF-8 bytes written below.
            connection.setRequestProperty("Content-Length", String.valueOf(result.getBytes("UTF-8").length));
            connection.setRequestMethod("POST");
            // Reads time out after 20 s and connects after 30 s; postData uses the same limits.
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            PrintWriter out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            out.write(result);
            out.flush();
            // Closing the writer completes the body before getResponseCode sends the request and
            // waits for the reply.
            out.close();

            int statusCode = connection.getResponseCode();

            AthenaUtils.logger.i("url:" + url + " code:" + statusCode + " Post Data:" + data);
            DataStats.getStepCallBack().step(0, 161, "url:" + url + " code:" + statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line = null;
                // readLine drops line terminators, so a multi-line reply is joined into one
                // string.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                AthenaUtils.logger.i("config:" + sb);
                DataStats.getStepCallBack().step(0, 164, "url:config:" + sb);
                reader.close();
                is.close();
            }
            DataStats.setNetworkError(false);
        } catch (Throwable e) {
            AthenaUtils.logger.i("url:" + url + " exception:" + e.getMessage());
            AthenaUtils.logger.e(Log.getStackTraceString(e));
            DataStats.setNetworkError(true);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return sb.toString();
    }


    /**
     * 发送数据,返回发送结果
     *
     * @param foreground 是否为前台(f_)文件
     * @param tid     需要发送的tid
     * @param data    文件中的数据
     * @param count   数据点数量
     * @return 成功, 失败
     */
    static boolean postData(boolean foreground, long tid, String data, int count, int encryptIndex) {
        // Returns true only for HTTP 200 with a JSON body whose code is 0. optInt yields 0 when
        // code is absent, so such a body also counts as success. A non-JSON body throws, sets the
        // network error and returns false. An empty 200 body and non-200 statuses return false
        // without setting it.
        HttpURLConnection connection = null;
        try {
            AthenaUtils.logger.i(String.format(Locale.ENGLISH, "post tid: %d data: %s", tid, data));
            AthenaUtils.logger.json(data);
            AthenaUtils.logger.i(DataStats.getUploadUrl(tid));
            // The default charset on Android is UTF-8, so these bytes match what md5 hashes.
            byte[] b = data.getBytes();
            URL urlObject = new URL(DataStats.getUploadUrl(tid));
            connection = (HttpURLConnection) urlObject.openConnection();
            if (connection instanceof HttpsURLConnection) {
                if (sslSocketFactory == null) {
                    SSLContext sslContext = SslHelper.createContext();
                    if (sslContext != null) {
                        sslSocketFactory = sslContext.getSocketFactory();
                    }
                }
                if (sslSocketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(SslHelper.hostnameVerifier);
                }
            }

            connection.setReadTimeout(20000);
            connection.setConnectTimeout(30000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(true);

            // Gzip is chosen by payload size alone, independent of foreground: bytes at or above the
            // configured threshold, held in bytes, are compressed. Example: a threshold of 4096
            // gzips a 4096-byte body and sends a 4095-byte one as is.
            boolean useZip = ConfigManager.getInstance().getThreshold() <= b.length;
            // Only Accept-Encoding differs here. No Content-Encoding is set; the body itself is
            // gzipped further down.
            if (useZip) {
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                AthenaUtils.logger.i("Upload zip data");
            } else {
                connection.setRequestProperty("Accept-Encoding", "text/example");
                AthenaUtils.logger.i("Upload normal data");
            }


            if (foreground) {
                connection.setRequestProperty("fixed", "1");
            } else {
                connection.setRequestProperty("fixed", "0");
            }

            // count is the caller's number of data points, and record-id carries the tid.
            connection.setRequestProperty("record-id", tid + "");
            connection.setRequestProperty("count", count + "");
            connection.setRequestProperty("ver", "1.2.19.02");

            // md5 returns "" when hashing fails, so the header then carries the literal error.
            if (TextUtils.isEmpty(md5(data))) {
                connection.setRequestProperty("md5", "error");
            } else {
                connection.setRequestProperty("md5", md5(data));
            }
            if (DataStats.isRawUpload()) {
                connection.setRequestProperty("raw", "1");
            }
            //加密级别始终为2
            // The level sent in the header is fixed at 2 whatever the tid's config holds.
            connection.setRequestProperty("encrypt-level", "2");
            // The key index is sent one-based: index 0 goes out as 1.
            connection.setRequestProperty("encrypt-index", (encryptIndex + 1) + "");
            connection.connect();
            if (useZip) {
                GZIPOutputStream dos = new GZIPOutputStream(connection.getOutputStream());
                dos.write(b);
                dos.flush();
                // Closing the GZIPOutputStream writes the gzip trailer; without it the server
                // would receive a truncated stream.
                dos.close();
            } else {
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                dos.write(b);
                dos.flush();
                dos.close();
            }
            // The first getResponseCode call sends the request and reads the status; the later
            // calls return the same cached code.
            DataStats.getStepCallBack().step(tid, 107, "Code:" + connection.getResponseCode() + " " + DataStats.getTidInfo(tid));
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String response = readStream(connection.getInputStream());
                if (response != null && !TextUtils.isEmpty(response)) {
                    AthenaUtils.logger.i(tid + " response is:" + response);
                    if (new JSONObject(response).optInt("code") == 0) {
                        AthenaUtils.logger.i(String.format(Locale.ENGLISH, "post tid: %s success!", tid));
                        DataStats.getStepCallBack().step(tid, 108, "success");
                        connection.disconnect();
                        return true;
                    } else {
                        AthenaUtils.logger.i(response);
                    }
                }
            } else {
                AthenaUtils.logger.i(String.format(Locale.ENGLISH, "tid: %s response code: %d", tid, connection.getResponseCode()));
                connection.disconnect();
                return false;
            }
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
            DataStats.setNetworkError(true);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Joins lines using the platform charset. Returns "" when reading fails, never null.
     */
    private static String readStream(InputStream is) {
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String str;
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            br.close();
            is.close();
            return sb.toString();
        } catch (IOException ignored) {
        }
        return "";
    }


    /**
     * 读取指定文件的count
     */
    static int readCount(File f) {
        // Returns 0 for a missing file and for any exception, so a caller cannot tell an empty
        // file from a failure.
        try {
            if (!f.exists()) {
                return 0;
            }
            FileStore fileStore = new FileStore(f.getPath());
            return fileStore.count();
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
        }
        return 0;
    }


    /**
     * Returns 32 lowercase hex digits, or "" if MD5 or UTF-8 is unavailable. A null argument
     * throws NullPointerException, since only the two checked exceptions are caught.
     */
    public static String md5(String string) {
        String result = "";
        byte[] hash;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(string.getBytes("UTF-8"));
            hash = m.digest();
        } catch (NoSuchAlgorithmException ignored) {
            return result;
        } catch (UnsupportedEncodingException ignored) {
            return result;
        }
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Bytes below 0x10 get a leading zero so each byte takes two digits: 0x0a becomes 0a,
            // not a.
            if ((0xFF & hash[i]) < 0x10) {
                hex.append("0" + Integer.toHexString((0xFF & hash[i])));
            } else {
                hex.append(Integer.toHexString(0xFF & hash[i]));
            }
        }
        result = hex.toString();

        return result;
    }

    /**
     * 复制单个文件
     *
     * @param oldPath String 原文件路径
     * @param newPath String 复制后路径
     */
    public static void copyFile(String oldPath, String newPath) {
        // Does nothing when the source is missing. A new destination is made readable and writable
        // by every user. Content passes through FileStore read and write rather than a byte copy.
        // Failures are only logged, so the caller gets no signal.
        try {
            if (new File(oldPath).exists()) {  //文件存在时
                File newFile = new File(newPath);
                if (!newFile.exists()) {
                    newFile.createNewFile();
                    newFile.setReadable(true, false);
                    newFile.setWritable(true, false);
                }
                String content = new FileStore(oldPath).read();
                new FileStore(newPath).write(content);
            }
        } catch (Exception e) {
            AthenaUtils.logger.i("复制单个文件操作出错");
            e.printStackTrace();
        }

    }
}
