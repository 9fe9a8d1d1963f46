package com.beltenex.wbmdproffesionalauthentication.keychain;

import android.content.Context;

/**
 * Small key/value store of the authentication library (session token, user name and values the
 * app keeps beside them), in a preferences file private to the app.
 */
public class KeychainManager {

    private static final String FILE_NAME = "wbmd.professional.authentication.keychain";

    /**
     * @return the saved value, or null when the key was never saved
     */
    public static String getValueFromKeychain(Context context, String key) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /**
     * Saves the value under the key; a null value removes the key.
     */
    public static void saveToKeychain(Context context, String key, String value) {
        context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(key, value).commit();
    }
}
