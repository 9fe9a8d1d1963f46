/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which no registry here
 * serves. getToken() makes a random token once per install and keeps it in the app's
 * preferences; nothing goes over the network.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId sInstance;

    private String mToken;

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken != null) {
            return mToken;
        }
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            mToken = preferences.getString(KEY_TOKEN, null);
        }
        if (mToken == null) {
            mToken = UUID.randomUUID().toString().replace("-", "");
            if (preferences != null) {
                preferences.edit().putString(KEY_TOKEN, mToken).commit();
            }
        }
        return mToken;
    }

    /**
     * Like Firebase, which needs no context from the caller, this finds the running application
     * itself. Null when there is none; the token then lasts only as long as the process.
     */
    private static SharedPreferences getPreferences() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application != null) {
                return application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
