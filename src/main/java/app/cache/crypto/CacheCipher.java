/*
 * Encrypts text with AES/CBC/PKCS5Padding into cache files and decrypts it back, using the key in
 * DataStats.encryptKey. Each Cipher is built once, on its first use, from the key passed then, and
 * kept in a static field for all later calls. writeEncrypted and readDecrypted are the public
 * entry points. Failures are logged and yield an empty result instead of an exception.
 */
package app.cache.crypto;

import android.util.Log;

import app.athena.util.AthenaUtils;

import com.transsion.athena.data.DataStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CacheCipher {

    /**
     * Lazily created and reused; a later change of DataStats.encryptKey doesn't reach an already
     * built cipher.
     */
    private static Cipher encryptCipher;
    private static Cipher decryptCipher;

    /**
     * The body is encoded as UTF-8; a failure in doFinal returns an empty array, while setup
     * errors are thrown to the caller.
     */
    private static byte[] encrypt(byte[] srcKey,
                                  String srcBody) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        if (encryptCipher == null) {
            SecretKeySpec secretKeySpec = new SecretKeySpec(srcKey, "AES");
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec("abcdefghijk1mnop".getBytes());
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
        }
        try {
            return encryptCipher.doFinal(srcBody.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Returns an empty array when doFinal fails, such as for bad padding or a wrong key.
     */
    private static byte[] decrypt(byte[] srcKey,
                                  byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        if (decryptCipher == null) {
            SecretKeySpec decryptKeySpec = new SecretKeySpec(srcKey, "AES");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec("abcdefghijk1mnop".getBytes());
            decryptCipher.init(Cipher.DECRYPT_MODE, decryptKeySpec, ivSpec);
        }
        try {
            return decryptCipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Does nothing without a key. A FileOutputStream opened this way replaces the file's contents,
     * so each call overwrites rather than appends. An empty cipher result still truncates the
     * file.
     */
    public static void writeEncrypted(String file, String jsonBody) {
        byte[] secretKey = DataStats.encryptKey;
        if (secretKey == null) {
            return;
        }
        final byte[] encrypted;
        try {
            encrypted = CacheCipher.encrypt(secretKey, jsonBody);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        AthenaUtils.logger.i("bufferSave " + file);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(encrypted);
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Reads the whole file and decrypts it, returning "" for a missing file, a read error or a
     * failed decryption.
     */
    public static String readDecrypted(final File file) {

        if (!file.exists()) {
            return "";
        }

        FileInputStream ins = null;
        try {
            ins = new FileInputStream(file);
            // The buffer is sized by available(), taken as the file length.
            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);

            return new String(decrypt(DataStats.encryptKey, buffer));
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

}
