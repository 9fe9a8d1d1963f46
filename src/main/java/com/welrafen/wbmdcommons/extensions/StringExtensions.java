package com.welrafen.wbmdcommons.extensions;

public class StringExtensions {

    public static final String EMPTY = "";

    /**
     * True for null or "". A blank string such as " " is not empty.
     */
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isNotEmpty(String string) {
        return !isNullOrEmpty(string);
    }
}
