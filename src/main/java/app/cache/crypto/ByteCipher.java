package app.cache.crypto;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts upload bodies with an upload key of any length: AES/CBC under the key's MD5, the
 * random 16-byte IV ahead of the cipher text.
 */
public class ByteCipher {

    private final byte[] key;

    public ByteCipher(byte[] key) {
        this.key = key;
    }

    /**
     * The IV and the cipher text, or no bytes when encryption fails.
     */
    public byte[] encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV for each call, so the same text encrypts to different bytes each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // MD5 turns a key of any length into 16 bytes, so this is AES-128. A null key throws
            // and lands in the catch below.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key), "AES"),
                    new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
            // For example, a 20-byte text pads to 32 bytes, so 48 bytes come out with the IV.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return out;
        } catch (Exception e) {
            // Failure gives an empty array rather than an exception, so callers must check the
            // length.
            return new byte[0];
        }
    }
}
