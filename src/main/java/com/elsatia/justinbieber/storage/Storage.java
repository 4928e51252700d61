/*
 * Defines the database file, the table and column names, and the schema of both tables, which are
 * created the first time the database is opened. A higher DB_VERSION makes onUpgrade drop both
 * tables and create them again, so every playlist entry and download record is lost on upgrade.
 * The column constants have package visibility so that the two storage managers can build their
 * queries with them.
 */
package com.elsatia.justinbieber.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Storage extends SQLiteOpenHelper {

    static final String DOWNLOADS_TABLE_NAME = "MUSIC_DOWNLOADS";
    static final String PLAYLIST_TABLE_NAME = "MUSIC_PLAYLIST";

    static final String _ID = "_id";
    static final String NAME = "name";
    static final String ARTIST_NAME = "artist_name";
    static final String CHANNEL = "channel";
    static final String CONTENT = "content";
    static final String SONG_DURATION = "song_duration";
    static final String COUNT = "count";
    static final String SONG_LYRICS = "song_lyrics";
    static final String DATE = "date";
    static final String VIDEO_ID = "videoid";
    static final String VIDEO_THUMB = "videothumb";
    static final String LINK_PATH = "link_path";
    static final String FORMAT = "format";

    private Context con;
    private static final String DB_NAME = "MUSIC_JUSTIN.DB"; // Database name
    /**
     * Raising this number makes onUpgrade run on the next open of an older database.
     */
    private static final int DB_VERSION = 2;

    /**
     * _ID autoincrements, and only the name and artist columns are NOT NULL. Every other column
     * may hold null.
     */
    private static final String CREATE_DOWNLOADS_TABLE = "create table " + DOWNLOADS_TABLE_NAME + "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT NOT NULL, " + ARTIST_NAME + " TEXT NOT NULL, " + CHANNEL + " TEXT, " + CONTENT + " TEXT, " + SONG_DURATION + " TEXT, " + SONG_LYRICS + " TEXT, " + DATE + " TEXT, " + COUNT + " TEXT, " + VIDEO_ID + " TEXT, " + VIDEO_THUMB + " TEXT, " + LINK_PATH + " TEXT, " + FORMAT + " TEXT" + ");";
    /**
     * Playlist rows have no artist, duration, lyrics, link or format columns, so code that reads
     * those columns from this table would fail.
     */
    private static final String CREATE_PLAYLIST_TABLE = "create table " + PLAYLIST_TABLE_NAME + "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT NOT NULL, " + CHANNEL + " TEXT, " + CONTENT + " TEXT, " + DATE + " TEXT, " + COUNT + " TEXT, " + VIDEO_ID + " TEXT, " + VIDEO_THUMB + " TEXT" + ");";

    Storage(Context con) {
        super(con, DB_NAME, null, DB_VERSION);
        this.con = con;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PLAYLIST_TABLE);
        db.execSQL(CREATE_DOWNLOADS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Both tables are dropped whatever the old version was, and onCreate then creates them
        // again empty.
        db.execSQL("DROP TABLE IF EXISTS " + PLAYLIST_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DOWNLOADS_TABLE_NAME);
        onCreate(db);
    }
}
