package app.cache.crypto;

import android.text.TextUtils;

import java.io.File;

/**
 * A cache file of records, one record a line, kept encrypted with CacheCipher.
 */
public class FileStore {

    private final String path;

    public FileStore(String path) {
        this.path = path;
    }

    public void append(String record) {
        String content = read();
        // Each append reads and rewrites the whole file, so its cost grows with the file.
        write(TextUtils.isEmpty(content) ? record : content + "\n" + record);
    }

    public String read() {
        return CacheCipher.readDecrypted(new File(path));
    }

    public void write(String content) {
        CacheCipher.writeEncrypted(path, content);
    }

    public int count() {
        int count = 0;
        // Blank lines are not counted, so an empty file counts 0.
        for (String line : read().split("\n")) {
            if (!TextUtils.isEmpty(line)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only a file that is empty or reads back with the current key may take more records: one
     * that does not would lose what it holds.
     */
    public boolean isAppendable() {
        return new File(path).length() == 0 || !TextUtils.isEmpty(read());
    }
}
