/*
 * Keeps LiveFyre personas (display name plus auth token) in one SQLite table, keyed by user id and
 * opened through the shared TableDatabase helper. saveTokens encrypts the token with SimpleCrypto
 * on the way in, and getPersonas decrypts it on the way out. clearAll wipes the rows of every
 * user. Each public method is synchronized on the class, so a write and a read never interleave.
 * The write methods let database and crypto exceptions reach the caller, while getPersonas logs
 * them and returns what it had collected.
 */
package com.raltelor.medpulse.Utils.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltelor.medpulse.Models.LiveFyrePersona;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Utils.SimpleCrypto;
import com.beltenex.logging.Trace;

import java.util.ArrayList;
import java.util.List;

/**
 * LiveFyre personas (comment identities) received at login, kept in SQLite per user id. The auth
 * token is stored encrypted.
 */
public class LiveFyreDatabase {

    private static final String TAG = LiveFyreDatabase.class.getSimpleName();

    private static final String DATABASE_NAME = "livefyre.db";
    private static final String TABLE = "personas";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_DISPLAY_NAME = "display_name";
    private static final String COLUMN_AUTH_TOKEN = "auth_token";

    /**
     * The AUTOINCREMENT _id grows with every insert, which is what lets getPersonas return
     * personas in save order.
     */
    private static final TableDatabase sDatabase = new TableDatabase(DATABASE_NAME, TABLE,
            "CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_USER_ID + " TEXT NOT NULL, " + COLUMN_DISPLAY_NAME + " TEXT NOT NULL, "
                    + COLUMN_AUTH_TOKEN + " TEXT NOT NULL)");

    /**
     * Removes every stored persona.
     */
    public static synchronized void clearAll() throws Exception {
        SQLiteDatabase db = getDatabase();
        // A null database means the application does not exist yet, and clearing is then a no-op.
        if (db != null) {
            db.delete(TABLE, null, null);
        }
    }

    /**
     * Adds the persona for the user.
     */
    public static synchronized void saveTokens(LiveFyrePersona persona, String userId) throws Exception {
        if (persona == null) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // The user id, name and token columns are NOT NULL, so null values are stored as "".
        // getPersonas maps a null user id to "" the same way, so the two still match.
        values.put(COLUMN_USER_ID, userId == null ? "" : userId);
        values.put(COLUMN_DISPLAY_NAME, persona.displayName == null ? "" : persona.displayName);
        values.put(COLUMN_AUTH_TOKEN, SimpleCrypto.encrypt(persona.authToken == null ? "" : persona.authToken));
        // Each call adds a new row. Earlier personas of the same user stay, and a user can have
        // several.
        db.insert(TABLE, null, values);
    }

    /**
     * The user's personas in the order they were saved; empty when there are none or they cannot
     * be read. Never throws.
     */
    public static synchronized List<LiveFyrePersona> getPersonas(String userId) {
        List<LiveFyrePersona> personas = new ArrayList<>();
        try {
            SQLiteDatabase db = getDatabase();
            if (db == null) {
                return personas;
            }
            // Filters on the user id and orders by _id ascending, so the oldest saved persona
            // comes first.
            Cursor cursor = db.query(TABLE, new String[]{COLUMN_DISPLAY_NAME, COLUMN_AUTH_TOKEN},
                    COLUMN_USER_ID + " = ?", new String[]{userId == null ? "" : userId},
                    null, null, COLUMN_ID + " ASC");
            try {
                while (cursor.moveToNext()) {
                    LiveFyrePersona persona = new LiveFyrePersona();
                    persona.displayName = cursor.getString(0);
                    // If decrypting one row throws, the catch below ends the loop, and only the
                    // personas read before it are returned.
                    persona.authToken = SimpleCrypto.decrypt(cursor.getString(1));
                    personas.add(persona);
                }
            } finally {
                // Runs even when decryption throws, so the cursor is not left open.
                cursor.close();
            }
        } catch (Exception ex) {
            Trace.e(TAG, "Error reading LiveFyre personas " + ex.getMessage());
        }
        return personas;
    }

    /**
     * Null before the application exists.
     */
    private static SQLiteDatabase getDatabase() {
        return sDatabase.get();
    }
}
