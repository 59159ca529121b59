package com.dalbevel.kidslauncher.dexprotected.premium;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the premium record kept in prefs. The key is derived from the app's package
 * name; the random IV is stored in front of the cipher text, and the whole is Base64 text.
 * Bad input makes decrypt throw; Premium catches it.
 */
public class SecurityUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SOURCE = "com.dalbevel.kidslauncher";
    private static final int IV_SIZE = 16;

    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));

        byte[] result = new byte[IV_SIZE + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_SIZE);
        System.arraycopy(encrypted, 0, result, IV_SIZE, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(String text) throws Exception {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_SIZE));
        byte[] decrypted = cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
        return new String(decrypted, "UTF-8");
    }

    private static SecretKeySpec getKey() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes("UTF-8"));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
