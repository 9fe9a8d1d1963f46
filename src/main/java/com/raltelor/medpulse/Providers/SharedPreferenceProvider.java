/*
 * Stores and reads app settings through Android SharedPreferences, either in the app's default
 * file or in a named private file. Each call fetches the preferences object again from the
 * application context held by RaltelorApplication, so no preferences handle is kept between calls.
 * The encrypted methods run both key and value through SimpleCrypto and then go through the plain
 * default-file overloads. An encrypted entry can therefore be found again only by encrypting the
 * same key the same way.
 */
package com.raltelor.medpulse.Providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.SimpleCrypto;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Process-wide helper over Android SharedPreferences. Overloads without a filename use the app's
 * default preferences; those with one open a named file in MODE_PRIVATE. Every write
 * calls commit(), so it blocks the calling thread until stored.
 */
public class SharedPreferenceProvider {

    private SharedPreferenceProvider() {

    }

    /**
     * Creates the instance on the first call and returns that one afterwards; the provider keeps
     * no state of its own, so every method works the same whichever instance is used.
     */
    public static SharedPreferenceProvider get() {
        if (mInstance == null)
            synchronized (SharedPreferenceProvider.class) {
                mInstance = new SharedPreferenceProvider();
            }
        return mInstance;
    }

    /**
     * Holds the instance handed out by get(); it has package visibility, so classes in this
     * package can read or replace it directly.
     */
    static SharedPreferenceProvider mInstance;

    /**
     * Writes into the default preferences file; on Android, putString with a null value removes
     * the key instead of storing null.
     */
    public void save(String key, String value) {
        SharedPreferences settings;
        Editor editor;
        settings = PreferenceManager
                .getDefaultSharedPreferences(RaltelorApplication.get()
                        .getApplicationContext());

        editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Targets the named file opened in MODE_PRIVATE; that file is separate from the default one,
     * so a key saved here is not visible to the overloads without a filename.
     */
    public void save(String key, String value, String filename) {
        SharedPreferences settings;
        Editor editor;
        settings = RaltelorApplication.get().getApplicationContext()
                .getSharedPreferences(filename, Context.MODE_PRIVATE);

        editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * saveEncrypted(key, Set) calls this, passing a freshly built HashSet of encrypted items.
     */
    public void save(String key, Set<String> values) {
        SharedPreferences settings;
        Editor editor;
        settings = PreferenceManager
                .getDefaultSharedPreferences(RaltelorApplication.get()
                        .getApplicationContext());

        editor = settings.edit();
        editor.putStringSet(key, values);
        editor.commit();
    }

    /**
     * Returns defvalue when the key is absent; if the key holds a value of another type, such as
     * an int written by save(key, int), SharedPreferences throws ClassCastException.
     */
    public String get(String key, String defvalue) {
        SharedPreferences settings;
        settings = PreferenceManager
                .getDefaultSharedPreferences(RaltelorApplication.get()
                        .getApplicationContext());
        return settings.getString(key, defvalue);
    }

    public String get(String key, String defvalue, String filename) {
        SharedPreferences settings;
        settings = RaltelorApplication.get().getApplicationContext()
                .getSharedPreferences(filename, Context.MODE_PRIVATE);
        return settings.getString(key, defvalue);
    }

    public int get(String key, int defvalue) {
        SharedPreferences settings;
        settings = PreferenceManager
                .getDefaultSharedPreferences(RaltelorApplication.get()
                        .getApplicationContext());
        return settings.getInt(key, defvalue);
    }

    public int get(String key, int defvalue, String filename) {
        SharedPreferences settings;
        settings = RaltelorApplication.get().getApplicationContext()
                .getSharedPreferences(filename, Context.MODE_PRIVATE);
        return settings.getInt(key, defvalue);
    }

    public void save(String key, int value, String filename) {
        SharedPreferences settings;
        Editor editor;
        settings = RaltelorApplication.get().getApplicationContext()
                .getSharedPreferences(filename, Context.MODE_PRIVATE);

        editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void save(String key, int value) {
        SharedPreferences settings;
        Editor editor;
        settings = PreferenceManager
                .getDefaultSharedPreferences(RaltelorApplication.get()
                        .getApplicationContext());

        editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns defValue when the flag was never written; SubscriptionDataProvider reads "lastlogin"
     * with a default of true, so a fresh install counts as a pending first login.
     */
    public boolean get(String key, boolean defValue) {
        SharedPreferences settings;
        settings = PreferenceManager
                .getDefaultSharedPreferences(RaltelorApplication.get()
                        .getApplicationContext());
        return settings.getBoolean(key, defValue);
    }

    public void save(String key, boolean value) {
        SharedPreferences settings;
        Editor editor;
        settings = PreferenceManager
                .getDefaultSharedPreferences(RaltelorApplication.get()
                        .getApplicationContext());

        editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Returns defValues, which may be null, when the key is absent; getDecrypted(key, Set)
     * iterates whatever comes back.
     */
    public Set<String> get(String key, Set<String> defValues) {
        SharedPreferences settings;
        settings = PreferenceManager
                .getDefaultSharedPreferences(RaltelorApplication.get()
                        .getApplicationContext());
        return settings.getStringSet(key, defValues);
    }

    /**
     * Encrypts key and value separately and stores the pair in the default file; if SimpleCrypto
     * throws, the exception propagates and nothing is written.
     */
    public void saveEncrypted(String key, String value) throws Exception {
        SharedPreferenceProvider.get().save(
                SimpleCrypto.encrypt(key),
                SimpleCrypto.encrypt(value));
    }

    /**
     * Each element is encrypted into a new HashSet, so the caller's set is left unchanged, and
     * that set is stored under the encrypted key.
     */
    public void saveEncrypted(String key, Set<String> values) throws Exception {
        String encryptedkey = SimpleCrypto.encrypt(key);
        Set<String> newSet = new HashSet<String>();
        for (String value : values) {
            newSet.add(SimpleCrypto.encrypt(value));
        }
        SharedPreferenceProvider.get().save(encryptedkey, newSet);
    }

    /**
     * Looks the value up under the encrypted key; null or empty results skip decryption and are
     * returned as they are, which getSavedList relies on when it passes an empty default.
     */
    public String getDecrypted(String key, String defValue) throws Exception {
        String value = SharedPreferenceProvider.get().get(SimpleCrypto.encrypt(key),
                defValue);
        if (!Extensions.IsNullOrEmpty(value)) {
            value = SimpleCrypto.decrypt(value);
        }
        return value;
    }

    /**
     * Uses the same key encryption as saveEncrypted(key, Set); each non-empty element is decrypted
     * into a new HashSet, and null or empty elements are dropped.
     */
    public Set<String> getDecrypted(String key, Set<String> defValues) throws Exception {
        String encryptedkey = SimpleCrypto.encrypt(key);
        Set<String> set = SharedPreferenceProvider.get().get(encryptedkey, defValues);
        Set<String> decryptedset = new HashSet<String>();
        Iterator<String> iterator = set.iterator();

        while (iterator.hasNext()) {
            String item = iterator.next();
            if (!Extensions.IsNullOrEmpty(item)) {
                String decryptedvalue = SimpleCrypto.decrypt(item);
                decryptedset.add(decryptedvalue);
            }
        }
        return decryptedset;
    }

    /**
     * Clears every key in the named preferences file.
     */
    public void clearAll(String filename) {
        SharedPreferences settings;
        Editor editor;
        settings = RaltelorApplication.get().getApplicationContext()
                .getSharedPreferences(filename, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Removes every key in the default file, which includes all entries written by the encrypted
     * methods and flags such as "lastlogin".
     */
    public void clearAll() {
        SharedPreferences settings;
        Editor editor;
        settings = PreferenceManager
                .getDefaultSharedPreferences(RaltelorApplication.get()
                        .getApplicationContext());
        editor = settings.edit();
        editor.clear();
        editor.commit();
    }

}
