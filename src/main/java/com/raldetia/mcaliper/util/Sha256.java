/*
 * Digests the text's UTF-8 bytes with SHA-256 and writes the 32 digest bytes as 64 lower-case hex
 * digits, two per byte.
 */
package com.raldetia.mcaliper.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests as lower-case hex text.
 */
public abstract class Sha256 {

    /**
     * Hashes the UTF-8 bytes of text; null gives null.
     */
    public static String sha256(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns a byte such as -1 into 255, which prints as ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
