package com.lanmenex.util.tools;

/**
 * String checks.
 */
public final class StringUtils {

    private StringUtils() {}

    // true when str is null, empty or only whitespace
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
