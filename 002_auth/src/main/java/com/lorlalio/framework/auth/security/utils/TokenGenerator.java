/*
 * Generates a random hex seed from the platform's strong SecureRandom source.
 */
package com.lorlalio.framework.auth.security.utils;

import com.lorlalio.framework.auth.security.esapi.EncryptException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

public class TokenGenerator {

    private TokenGenerator() {
    }

    /**
     * A new random seed: 32 random bytes as hex.
     */
    public static String genSeed() throws EncryptException {
        try {
            // 32 bytes give a 64-character lowercase hex string.
            byte[] seed = new byte[32];
            SecureRandom.getInstanceStrong().nextBytes(seed);
            return Hex.encodeHexString(seed);
        } catch (NoSuchAlgorithmException e) {
            // getInstanceStrong throws when the platform configures no strong algorithm; that case
            // becomes the checked EncryptException.
            throw new EncryptException("no strong random source", e);
        }
    }
}
