/*
 * Keeps a record of downloaded media files in the downloads table of the SQLite database opened
 * through Storage, looked up by row id or by video id plus format. open() must run before any
 * other method, because it creates the helper and the writable handle that every query and write
 * here relies on, and close() releases the helper. Reads build SQL strings with escaped values and
 * turn rows into VideoInfo objects through cursorToSong, which also deletes any row whose file no
 * longer exists on disk. Inserting refuses a second row for the same video id and format.
 */
package com.elsatia.justinbieber.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elsatia.justinbieber.utils.Utils;
import com.elsatia.justinbieber.utils.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadStorageManager {

    private SQLiteDatabase database;
    private Storage dbHelper;
    private Context context;

    public DownloadStorageManager(Context c) {
        context = c;
    }

    /**
     * Opening the writable database runs Storage.onCreate if the database file does not exist yet,
     * so both tables are ready after this call.
     */
    public void open() throws SQLException {
        dbHelper = new Storage(context);
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns -2 when a row with the same video id and format is found, -5 when building or
     * inserting the values throws, and otherwise the result of SQLiteDatabase.insert: the new row
     * id, or -1 when the insert fails, for example on a null name or artist in a NOT NULL column.
     * A row whose file is gone counts as absent, because the lookup deletes it and returns null,
     * so such a song can be stored again.
     */
    public long insert(VideoInfo song) {
        if (getSingleSong(song.getVideoId(), song.getFormat()) != null) {
            return -2;
        } else {
            long rowInserted = -5;
            try {
                ContentValues contentValues = toContentValues(song);
                rowInserted = database.insert(Storage.DOWNLOADS_TABLE_NAME, null, contentValues);
            } catch (Exception e) {

            }

            return rowInserted;
        }
    }

    /**
     * Rows of one format, newest id first. LIKE is used, so % or _ inside the format act as
     * wildcards. The cursor is left on its first row and the caller must close it, for example
     * through toSongs.
     */
    public Cursor fetch(String format) {
        String select = "SELECT * FROM " + Storage.DOWNLOADS_TABLE_NAME + " WHERE " + Storage.FORMAT + " LIKE " + DatabaseUtils.sqlEscapeString(String.valueOf(format)) + " " + "ORDER BY " + Storage._ID + " DESC";
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Maps only the highest-id row. If that row's file is missing, cursorToSong deletes the row
     * and null is returned without trying older rows. An empty result also gives null.
     */
    public VideoInfo getLastSong(String format) {
        VideoInfo song;

        String select = "SELECT * FROM " + Storage.DOWNLOADS_TABLE_NAME + " WHERE " + Storage.FORMAT + " LIKE " + DatabaseUtils.sqlEscapeString(String.valueOf(format)) + " " + "ORDER BY " + Storage._ID + " DESC";
        Cursor cursor = database.rawQuery(select, null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            song = cursorToSong(cursor);
            cursor.close();
            return song;
        }
        cursor.close();
        return null;
    }

    /**
     * The integer id is quoted and compared with LIKE, so it is matched as text: id 7 matches only
     * "7".
     */
    public VideoInfo getSingleSong(int id, String format) {
        String select = "SELECT * FROM " + Storage.DOWNLOADS_TABLE_NAME + " WHERE " + Storage._ID + " LIKE '" + id + "' AND " + Storage.FORMAT + " LIKE " + DatabaseUtils.sqlEscapeString(String.valueOf(format)) + " " + "ORDER BY " + Storage._ID + " DESC";
        return getSong(select);
    }

    /**
     * Used by insert to detect duplicates. Both values are escaped as SQL string literals, so
     * quotes inside them cannot end the literal.
     */
    public VideoInfo getSingleSong(String videoId, String format) {
        String select = "SELECT * FROM " + Storage.DOWNLOADS_TABLE_NAME + " " + " WHERE " + Storage.VIDEO_ID + " LIKE " + DatabaseUtils.sqlEscapeString(String.valueOf(videoId)) + " AND " + Storage.FORMAT + " LIKE " + DatabaseUtils.sqlEscapeString(String.valueOf(format)) + " " + "ORDER BY " + Storage.VIDEO_ID + " DESC";
        return getSong(select);
    }

    /**
     * Uses a readable handle and maps only the first row. An empty result, a row dropped because
     * its file is gone, or any exception all give null.
     */
    public VideoInfo getSong(String selectQuery) {

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            VideoInfo song;

            Cursor cursor = db.rawQuery(selectQuery, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                song = cursorToSong(cursor);
                cursor.close();
                return song;
            }
            cursor.close();

        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Walks every row, skipping rows that cursorToSong dropped and deleted because their file is
     * missing, then closes the cursor. An empty cursor gives an empty list. Any exception gives
     * null rather than a partial list.
     */
    public List<VideoInfo> toSongs(Cursor cursor) {

        List<VideoInfo> songs = new ArrayList<VideoInfo>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    VideoInfo song = cursorToSong(cursor);
                    if (song != null) {
                        songs.add(song);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            return null;
        }
        return songs;
    }

    /**
     * Id and file path are read first so that a stale row can be deleted before the other columns
     * are read.
     */
    private VideoInfo cursorToSong(Cursor cursor) {

        VideoInfo song = new VideoInfo();
        song.setID(cursor.getInt(cursor.getColumnIndex(Storage._ID)));
        song.setLinkPath(cursor.getString(cursor.getColumnIndex(Storage.LINK_PATH)));

        // Rows whose file is gone from disk are dropped from the table
        if (!new File(song.getLink()).exists()) {
            deleteSingleSong(song.getID());
            return null;
        }

        song.setVideoId(cursor.getString(cursor.getColumnIndex(Storage.VIDEO_ID)));
        song.setSongName(cursor.getString(cursor.getColumnIndex(Storage.NAME)));
        song.setArtistName(cursor.getString(cursor.getColumnIndex(Storage.ARTIST_NAME)));
        song.setChannelTitle(cursor.getString(cursor.getColumnIndex(Storage.CHANNEL)));
        song.setSongContent(cursor.getString(cursor.getColumnIndex(Storage.CONTENT)));
        song.setSongLyrics(cursor.getString(cursor.getColumnIndex(Storage.SONG_LYRICS)));
        song.setDate(cursor.getString(cursor.getColumnIndex(Storage.DATE)));
        song.setFormat(cursor.getString(cursor.getColumnIndex(Storage.FORMAT)));
        song.setDuration(cursor.getString(cursor.getColumnIndex(Storage.SONG_DURATION)));
        song.setViewsCount(cursor.getString(cursor.getColumnIndex(Storage.COUNT)));
        song.setThumbnail(cursor.getString(cursor.getColumnIndex(Storage.VIDEO_THUMB)));
        // The duration read from the table a few lines above is replaced by one taken from the
        // file itself.
        song.setDuration(Utils.getSongTimeFromFile(song.getLink()));

        return song;
    }

    /**
     * Counts every row of every format, including rows whose file is gone, because no row is
     * mapped through cursorToSong here.
     */
    public int getCount() {
        String count = "SELECT * FROM " + Storage.DOWNLOADS_TABLE_NAME + " " + "ORDER BY " + Storage._ID + " DESC";
        int rowCount = 0;

        Cursor cursor = database.rawQuery(count, null);
        if (cursor != null) {
            rowCount = cursor.getCount();
        }
        cursor.close();

        return rowCount;
    }

    /**
     * _ID is left out, so an insert gets a new autoincrement id and an update keeps the existing
     * id. Lyrics and content are added only when they are non-null, so an update leaves the stored
     * values in place when the song lacks them.
     */
    private ContentValues toContentValues(VideoInfo song) {

        ContentValues values = new ContentValues();

        values.put(Storage.NAME, song.getSongName());
        values.put(Storage.ARTIST_NAME, song.getArtist());
        values.put(Storage.LINK_PATH, song.getLink());
        values.put(Storage.CHANNEL, song.getChannelTitle());
        values.put(Storage.COUNT, song.getViewsCount());
        values.put(Storage.DATE, song.getDate());
        values.put(Storage.SONG_DURATION, song.getDuration());
        values.put(Storage.FORMAT, song.getFormat());
        values.put(Storage.VIDEO_ID, song.getVideoId());
        values.put(Storage.VIDEO_THUMB, song.getThumbnail());

        if (song.getSongLyrics() != null)
            values.put(Storage.SONG_LYRICS, song.getSongLyrics());

        if (song.getSongContent() != null)
            values.put(Storage.CONTENT, song.getSongContent());

        return values;
    }

    /**
     * Replaces the mapped columns of the row with this id and returns the number of rows changed,
     * which is 0 when no row has that id.
     */
    public int updateSingleSong(long songId, VideoInfo song) {

        ContentValues contentValues = toContentValues(song);

        return database.update(Storage.DOWNLOADS_TABLE_NAME, contentValues, Storage._ID + " = " + songId, null);
    }

    /**
     * Returns true whenever delete does not throw, even when no row matched the id.
     */
    public boolean deleteSingleSong(int id) {

        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        try {
            String where = Storage._ID + " LIKE '" + id + "'";
            sqLiteDatabase.delete(Storage.DOWNLOADS_TABLE_NAME, where, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches on video id alone, so rows of every format for that video are removed.
     */
    public boolean deleteSingleSong(String videoId) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        try {
            String where = Storage.VIDEO_ID + " LIKE " + DatabaseUtils.sqlEscapeString(String.valueOf(videoId));
            sqLiteDatabase.delete(Storage.DOWNLOADS_TABLE_NAME, where, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Empties only the downloads table and leaves the playlist table untouched. Errors are
     * ignored.
     */
    public void deleteAll() {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        try {
            sqLiteDatabase.delete(Storage.DOWNLOADS_TABLE_NAME, null, null);
        } catch (Exception e) {

        }
    }

}
