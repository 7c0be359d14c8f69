/*
 * The first path segment names the SQLite table each call works on, and the caller's selection is
 * passed through unchanged. insert appends the new row id to the uri, -1 when
 * SQLiteDatabase.insert fails. getType always gives null and onUpgrade does nothing. openFile
 * opens the last segment's name inside the files folder.
 */
package com.htc.socialnetwork.plurk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the Plurk app's content provider (authority "plurks"): the tables accounts, users,
 * plurks and prefs over SQLite, content://plurks/TABLE for each, and the files under
 * content://plurks/prefs/NAME in the provider's files folder.
 */
public class PlurkProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "plurks.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, user_id INTEGER,"
                        + " username TEXT, password TEXT, default_account INTEGER)");
                db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY, nick_name TEXT,"
                        + " display_name TEXT, fullname TEXT)");
                db.execSQL("CREATE TABLE plurks (_id INTEGER PRIMARY KEY, pid INTEGER,"
                        + " response_seen INTEGER, qualifier TEXT, response_count INTEGER,"
                        + " limited_to TEXT, no_comments INTEGER, is_unreaded INTEGER, lang TEXT,"
                        + " content_raw TEXT, content TEXT, user_id INTEGER, plurk_type INTEGER,"
                        + " posted INTEGER, owner_id TEXT, avastar TEXT, user_name TEXT,"
                        + " nick_name TEXT, qualifier_translated TEXT)");
                db.execSQL("CREATE TABLE prefs (name TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(
                table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri,
                mHelper.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
