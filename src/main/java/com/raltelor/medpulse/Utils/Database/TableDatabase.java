/*
 * Opens a one-table SQLite database lazily on the current application context, for the stores in
 * this package. get() builds a version-1 SQLiteOpenHelper whose onCreate runs the given CREATE
 * statement.
 */
package com.raltelor.medpulse.Utils.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltelor.medpulse.RaltelorApplication;

/**
 * A one-table SQLite database of the app's stores, opened on RaltelorApplication.get().
 */
class TableDatabase {

    private final String mName;
    private final String mTable;
    private final String mCreateSql;
    private SQLiteOpenHelper mHelper;
    private Context mContext;

    TableDatabase(String name, String table, String createSql) {
        mName = name;
        mTable = table;
        mCreateSql = createSql;
    }

    /**
     * Null before the application exists. A new application instance gets a new helper.
     */
    synchronized SQLiteDatabase get() {
        Context context = RaltelorApplication.get();
        if (context == null) {
            return null;
        }
        // The context is compared by identity. A different application instance gets a fresh
        // helper.
        if (mHelper == null || mContext != context) {
            mHelper = new SQLiteOpenHelper(context, mName, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL(mCreateSql);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // Drops the table with all its rows before recreating it.
                    db.execSQL("DROP TABLE IF EXISTS " + mTable);
                    onCreate(db);
                }
            };
            mContext = context;
        }
        // On first open, the database file is created and onCreate runs the CREATE statement.
        return mHelper.getWritableDatabase();
    }
}
