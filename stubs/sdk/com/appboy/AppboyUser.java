/*
 * Stand-in for the Appboy (Braze) Android SDK (com.appboy:android-sdk-base), which no registry
 * here serves: one push user with its e-mail and custom attributes, kept in memory.
 */
package com.appboy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppboyUser {

    private String mUserId;
    private String mEmail;
    private final Map<String, Object> mCustomAttributes = new HashMap<>();

    AppboyUser(String userId) {
        mUserId = userId;
    }

    /**
     * Null for the anonymous user.
     */
    public synchronized String getUserId() {
        return mUserId;
    }

    synchronized void setUserId(String userId) {
        mUserId = userId;
    }

    public synchronized boolean setEmail(String email) {
        mEmail = email;
        return true;
    }

    public synchronized boolean setCustomUserAttribute(String key, String value) {
        if (key == null) {
            return false;
        }
        mCustomAttributes.put(key, value);
        return true;
    }

    public synchronized boolean setCustomAttributeArray(String key, String[] values) {
        if (key == null) {
            return false;
        }
        mCustomAttributes.put(key, values == null ? null : Arrays.asList(values.clone()));
        return true;
    }

    public synchronized boolean unsetCustomUserAttribute(String key) {
        mCustomAttributes.remove(key);
        return true;
    }

    /**
     * Stand-in only (not in the SDK), for tests: the e-mail, and an attribute's value (a String,
     * or a List of String for an array; null when unset).
     */

    public synchronized Object getCustomUserAttribute(String key) {
        return mCustomAttributes.get(key);
    }
}
