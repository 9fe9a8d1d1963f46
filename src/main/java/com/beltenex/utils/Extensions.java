package com.beltenex.utils;

public class Extensions {

    /**
     * Checks if a string is NULL or empty.
     */
    public static boolean IsNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
