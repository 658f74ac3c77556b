/*
 * Converts bytes to and from standard Base64 text; decode throws IllegalArgumentException when the
 * text holds characters outside that alphabet.
 */
package com.lanmenex.util.codec;

import java.util.Base64;

/**
 * Standard Base64 of the requests and answers.
 */
public final class Base64Utils {

    private Base64Utils() {}

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
