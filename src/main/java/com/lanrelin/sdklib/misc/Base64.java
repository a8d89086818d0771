package com.lanrelin.sdklib.misc;

import java.io.IOException;

/**
 * Base64 text of byte arrays, handed on to the JDK's standard codec.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * Throws IOException when the text is not Base64; "" gives an empty array.
     */
    public static byte[] decode(String s) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
