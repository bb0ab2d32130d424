/*
 * Thin wrappers over java.util.Base64. Encoding uses the basic encoder, which adds no line breaks.
 * Decoding uses the MIME decoder, and invalid input is reported as an IOException.
 */
package com.elrador.util;

import java.io.IOException;

/**
 * Base64 encoding and decoding of byte arrays.
 */
public class Base64 {
    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, 0, source.length);
    }

    public static String encodeBytes(byte[] source, int off, int len) {
        byte[] part = new byte[len];
        // Copies just the requested range. An off or len outside the array makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(source, off, part, 0, len);
        return java.util.Base64.getEncoder().encodeToString(part);
    }

    public static byte[] decode(String s) throws IOException {
        try {
            // The MIME decoder skips characters outside the alphabet, such as line breaks. Bad
            // padding still throws.
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid base64 data", e);
        }
    }
}
