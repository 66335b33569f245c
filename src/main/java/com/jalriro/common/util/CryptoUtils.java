package com.jalriro.common.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Encryption of the signature that requests to the vendor server carry.
 */
public class CryptoUtils {

    /**
     * Name of the setting (KeyValueUtil) that holds the vendor's signing key, Base64 of 16, 24 or
     * 32 bytes; the system property of the same name is used when the setting is absent.
     */
    public static final String SIGN_KEY = "vendor_sign_key";

    /**
     * With a key set: AES/CBC/PKCS5Padding under the key with a random 16-byte IV, the IV put in
     * front of the cipher text, all Base64 without line breaks. With no key set the text is not
     * encrypted, only Base64-encoded.
     */
    public static String encryptToBase64(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        String key = KeyValueUtil.getString(SIGN_KEY, System.getProperty(SIGN_KEY));
        if (StringUtils.isEmpty(key)) {
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("bad " + SIGN_KEY, e);
        }
    }
}
