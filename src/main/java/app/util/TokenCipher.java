/*
 * Encrypts and decrypts byte arrays and Base64 text with AES, using the instance key when it is
 * set and the shared static default otherwise. The string methods wrap the byte methods, and
 * failures inside the cipher and charset steps are printed and turned into null, so callers must
 * check results.
 */
package app.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TokenCipher {

    // Key placeholder; the real key is supplied through setDefaultKey
    public static byte[] defaultKey = new byte[32];
    /**
     * While null, defaultKey is read at each call, so a later setDefaultKey also affects existing
     * instances.
     */
    public byte[] key = null;

    /**
     * A null argument is ignored; the array itself is kept, not copied, so later changes to it
     * change the key.
     */
    public static void setDefaultKey(byte[] aKey) {
        if (aKey == null) return;
        defaultKey = aKey;
    }

    /**
     * Any failure, such as a key that is not 16, 24 or 32 bytes long, null data or bad padding, is
     * caught and yields null.
     */
    public byte[] decrypt(byte[] data) {
        byte[] theKey = key == null ? defaultKey : key;
        byte[] encrypted = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(theKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            encrypted = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    public byte[] decryptBase64(String encodedBase64) {
        byte[] data = null;
        // Null or empty input skips decoding and passes null to decrypt, which returns null;
        // malformed Base64 makes Base64.decode throw IllegalArgumentException, which this catch
        // does not handle.
        if (encodedBase64 != null && encodedBase64.length() > 0) {
            try {
                byte[] encodedBytes = encodedBase64.getBytes("UTF-8");
                data = Base64.decode(encodedBytes, Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return decrypt(data);
    }

    public String decryptToString(String encodedBase64) {
        byte[] data = decryptBase64(encodedBase64);
        // An empty plaintext is treated like a failure and returns null.
        if (data == null || data.length <= 0) return null;
        try {
            String encrypted = new String(data, "UTF-8");
            return encrypted;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] encrypt(byte[] data) {
        byte[] theKey = key == null ? defaultKey : key;
        byte[] encrypted = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(theKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            encrypted = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    public String encryptString(String message) {
        try {
            byte[] data = message.getBytes("UTF-8");
            return encryptToBase64(data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String encryptToBase64(byte[] data) {
        byte[] encrypted = encrypt(data);
        if (encrypted == null || encrypted.length <= 0) return null;
        // Base64.DEFAULT breaks lines every 76 characters, and trim removes only the outer
        // whitespace, so longer output keeps its inner line breaks.
        String encodedBase64 = Base64.encodeToString(encrypted, Base64.DEFAULT).trim();
        return encodedBase64;
    }

}
