/*
 * Defines the SQLite file that every DAO in this package opens through its own helper instance. It
 * holds four seek tables of one shape (autoincrement id with text vid, type, name and seek), a
 * recent-items table and a history table. SQLiteOpenHelper runs onCreate when the file is first
 * opened and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.calrenor.tenchistv.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "tenchistv3_db";
    /**
     * A schema change made in onCreate reaches existing installs only if this number is raised,
     * because raising it is what makes onUpgrade run.
     */
    private static final int DATABASE_VERSION = 4;
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_VOD_SEEK_TABLE = "CREATE TABLE vod_seek_list(id INTEGER PRIMARY KEY AUTOINCREMENT ,vid TEXT, type TEXT, name TEXT, seek TEXT )";
        db.execSQL(CREATE_VOD_SEEK_TABLE);
        String CREATE_SERIES_SEEK_TABLE = "CREATE TABLE series_seek_list(id INTEGER PRIMARY KEY AUTOINCREMENT ,vid TEXT, type TEXT, name TEXT, seek TEXT )";
        db.execSQL(CREATE_SERIES_SEEK_TABLE);
        String CREATE_ONDEMAND_SEEK_TABLE = "CREATE TABLE ondemand_seek_list(id INTEGER PRIMARY KEY AUTOINCREMENT ,vid TEXT, type TEXT, name TEXT, seek TEXT )";
        db.execSQL(CREATE_ONDEMAND_SEEK_TABLE);
        String CREATE_FITNESS_SEEK_TABLE = "CREATE TABLE fitness_seek(id INTEGER PRIMARY KEY AUTOINCREMENT ,vid TEXT, type TEXT, name TEXT, seek TEXT )";
        db.execSQL(CREATE_FITNESS_SEEK_TABLE);
        // This table has no primary key and no autoincrement: id holds the item's own id, so the
        // table itself allows repeats. VodRecentDao deletes by id before each insert to keep one
        // row per item.
        String CREATE_RECENT_TABLE = "CREATE TABLE vod_recent_list(id INTEGER ,pid INTEGER, title TEXT, description TEXT, poster_url TEXT, length INTEGER, actor TEXT, subs TEXT, stream_url TEXT, title_url TEXT, director TEXT, releaseDate TEXT, rating TEXT, starRating TEXT )";
        db.execSQL(CREATE_RECENT_TABLE);
        String CREATE_HISTORY_TABLE = "CREATE TABLE history_list(id INTEGER PRIMARY KEY AUTOINCREMENT ,name TEXT )";
        db.execSQL(CREATE_HISTORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are dropped, not migrated, so saved seek positions, recent items and history are
        // lost when the version changes.
        db.execSQL("DROP TABLE IF EXISTS vod_seek_list");
        db.execSQL("DROP TABLE IF EXISTS series_seek_list");
        db.execSQL("DROP TABLE IF EXISTS ondemand_seek_list");
        db.execSQL("DROP TABLE IF EXISTS fitness_seek");
        db.execSQL("DROP TABLE IF EXISTS vod_recent_list");
        db.execSQL("DROP TABLE IF EXISTS history_list");
        // Re-created tables
        onCreate(db);
    }
}
