package com.raltelor.medpulse.Utils.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Utils.Extensions;
import com.beltenex.logging.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ids of the articles each user has read, kept in SQLite. The lists are also held in memory per
 * user, because the feed lists ask for them on every row bind.
 */
public class ArticleReadDatabase {

    private static final String TAG = ArticleReadDatabase.class.getSimpleName();

    private static final String DATABASE_NAME = "article_read.db";
    private static final String TABLE = "article_read";
    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_ARTICLE_ID = "article_id";

    private static final Map<String, List<String>> sReadCache = new HashMap<>();
    private static final TableDatabase sDatabase = new TableDatabase(DATABASE_NAME, TABLE,
            "CREATE TABLE " + TABLE + " (" + COLUMN_USER_ID + " TEXT NOT NULL, "
                    + COLUMN_ARTICLE_ID + " TEXT NOT NULL, PRIMARY KEY (" + COLUMN_USER_ID + ", "
                    + COLUMN_ARTICLE_ID + "))");
    private static Context sContext;

    /**
     * Marks the feed's article as read for the user. Empty ids and ids already read are ignored.
     */
    public static synchronized void saveRead(Feed feed, String userId) {
        if (feed == null || Extensions.IsNullOrEmpty(feed.getArticleId())) {
            return;
        }
        String user = userId == null ? "" : userId;
        List<String> readIds = loadReadIds(user);
        if (readIds == null || readIds.contains(feed.getArticleId())) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_USER_ID, user);
            values.put(COLUMN_ARTICLE_ID, feed.getArticleId());
            getDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            readIds.add(feed.getArticleId());
        } catch (Exception ex) {
            Trace.e(TAG, "Error saving read article " + ex.getMessage());
        }
    }

    /**
     * Returns a copy of the user's read ids, so callers may add to it. Empty when none are stored.
     */
    public static synchronized List<String> getReadFeeds(String userId) {
        List<String> readIds = loadReadIds(userId == null ? "" : userId);
        return readIds == null ? new ArrayList<String>() : new ArrayList<String>(readIds);
    }

    /**
     * The cached list of the user, read from the database on first use. Null when the database
     * cannot be opened.
     */
    private static List<String> loadReadIds(String userId) {
        try {
            SQLiteDatabase db = getDatabase();
            if (db == null) {
                return null;
            }
            List<String> readIds = sReadCache.get(userId);
            if (readIds == null) {
                readIds = new ArrayList<>();
                Cursor cursor = db.query(TABLE, new String[]{COLUMN_ARTICLE_ID}, COLUMN_USER_ID + " = ?",
                        new String[]{userId}, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        readIds.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
                sReadCache.put(userId, readIds);
            }
            return readIds;
        } catch (Exception ex) {
            Trace.e(TAG, "Error reading read articles " + ex.getMessage());
            return null;
        }
    }

    /**
     * Null before the application exists. A new application instance also starts with an empty
     * cache.
     */
    private static SQLiteDatabase getDatabase() {
        if (sContext != RaltelorApplication.get()) {
            sContext = RaltelorApplication.get();
            sReadCache.clear();
        }
        return sDatabase.get();
    }
}
