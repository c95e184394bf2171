/*
 * Decrypts a Base64 string with DES in ECB mode and PKCS5 padding. The key comes from the
 * environment that Utils holds, and every failure reaches the caller as a
 * GeneralSecurityException.
 */
package com.lorlalio.framework.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * DES decryption of settings' values (Base64 text) with the key in the setting common.des.key.
 */
public class DESUtils {

    private DESUtils() {
    }

    public static String decrypt(String encrypted) throws GeneralSecurityException {
        // Read on every call, so a key added to the environment later is still seen; a missing
        // environment also gives null here.
        String key = Utils.getSetting("common.des.key");
        if (StringUtils.isBlank(key)) {
            throw new GeneralSecurityException("common.des.key is not set");
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec takes only the first 8 bytes of the key's UTF-8 form, and throws
        // InvalidKeyException when there are fewer than 8.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        try {
            // doFinal throws IllegalBlockSizeException or BadPaddingException, both
            // GeneralSecurityExceptions, when the bytes are not DES text made with this key.
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // The Base64 decoder signals bad input with an IllegalArgumentException; this wraps it
            // so callers only need to handle GeneralSecurityException.
            throw new GeneralSecurityException("not Base64: " + e.getMessage(), e);
        }
    }
}
