package com.raltelor.medpulse.Utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of preference keys and values. The output is deterministic, the same text always
 * gives the same Base64 string, because the encrypted key is what the preference is stored under.
 * Key and IV both come from the SHA-256 hash of a fixed seed.
 */
public class SimpleCrypto {

    private static final String SEED = "medpulse.preferences";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String clearText) throws Exception {
        byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(clearText.getBytes(UTF8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Throws for text that encrypt did not produce, e.g. a plain default value.
     */
    public static String decrypt(String encrypted) throws Exception {
        byte[] decrypted = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
        return new String(decrypted, UTF8);
    }

    private static Cipher getCipher(int mode) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(SEED.getBytes(UTF8));
        SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES");
        IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, iv);
        return cipher;
    }
}
