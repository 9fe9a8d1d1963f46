package com.raltelor.medpulse.Utils.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Utils.Extensions;
import com.beltenex.logging.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saved ("bookmarked") articles, kept in SQLite. Each feed is stored whole (serialized) under its
 * article id, compared ignoring case, so a saved article can be listed and reopened offline.
 */
public class FeedDataBaseManager {

    private static final String TAG = FeedDataBaseManager.class.getSimpleName();

    private static final String DATABASE_NAME = "saved_feeds.db";
    private static final String TABLE = "saved_feeds";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ARTICLE_ID = "article_id";
    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_FEED = "feed";

    /**
     * The article id is unique ignoring case; AUTOINCREMENT keeps _id growing, so it gives
     * the save order even after a replace.
     */
    private static final TableDatabase sDatabase = new TableDatabase(DATABASE_NAME, TABLE,
            "CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_ARTICLE_ID + " TEXT NOT NULL UNIQUE COLLATE NOCASE, "
                    + COLUMN_USER_ID + " TEXT, " + COLUMN_FEED + " BLOB NOT NULL)");

    /**
     * Saves the feed for the logged-in user. Saving an id again replaces the old entry and makes
     * it the most recent one. Returns false for a feed without id or when nothing was written.
     */
    public static synchronized boolean saveFeed(Feed feed) throws Exception {
        if (feed == null || Extensions.IsNullOrEmpty(feed.getArticleId())) {
            return false;
        }
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return false;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(feed);
        out.close();

        ContentValues values = new ContentValues();
        values.put(COLUMN_ARTICLE_ID, feed.getArticleId());
        values.put(COLUMN_USER_ID, RaltelorApplication.get().getLoggedInUserId());
        values.put(COLUMN_FEED, bos.toByteArray());
        return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * Removes the saved entry with the feed's article id. Returns false, without throwing, when
     * there was none.
     */
    public static synchronized boolean removeFeed(Feed feed) {
        if (feed == null || Extensions.IsNullOrEmpty(feed.getArticleId())) {
            return false;
        }
        try {
            SQLiteDatabase db = getDatabase();
            return db != null && db.delete(TABLE, COLUMN_ARTICLE_ID + " = ?", new String[]{feed.getArticleId()}) > 0;
        } catch (Exception ex) {
            Trace.e(TAG, "Error removing saved article " + ex.getMessage());
            return false;
        }
    }

    /**
     * Saved feeds, most recently saved first. An empty userId gives the feeds of every user.
     * Never null.
     */
    public static synchronized List<Feed> getSavedFeeds(String userId) {
        List<Feed> feeds = new ArrayList<>();
        try {
            SQLiteDatabase db = getDatabase();
            if (db == null) {
                return feeds;
            }
            String selection = null;
            String[] selectionArgs = null;
            if (!Extensions.IsNullOrEmpty(userId)) {
                selection = COLUMN_USER_ID + " = ?";
                selectionArgs = new String[]{userId};
            }
            Cursor cursor = db.query(TABLE, new String[]{COLUMN_FEED}, selection, selectionArgs,
                    null, null, COLUMN_ID + " DESC");
            try {
                while (cursor.moveToNext()) {
                    Feed feed = readFeed(cursor.getBlob(0));
                    if (feed != null) {
                        feeds.add(feed);
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {
            Trace.e(TAG, "Error reading saved articles " + ex.getMessage());
        }
        return feeds;
    }

    /**
     * Null when the stored bytes cannot be read back as a Feed.
     */
    private static Feed readFeed(byte[] data) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            Object feed = in.readObject();
            in.close();
            return feed instanceof Feed ? (Feed) feed : null;
        } catch (Exception ex) {
            Trace.e(TAG, "Unreadable saved article " + ex.getMessage());
            return null;
        }
    }

    /**
     * Null before the application exists.
     */
    private static SQLiteDatabase getDatabase() {
        return sDatabase.get();
    }
}
