/*
 * Keeps saved videos in the playlist table of the same Storage database, at most one row per video
 * id when rows are added through insert. open() creates the helper and the writable handle and
 * returns this so that calls can be chained, and every other method needs it to have run first.
 * Rows are written from VideoInfo by toContentValues and read back by cursorToVideo, which, unlike
 * the downloads manager, does not check for files on disk.
 */
package com.elsatia.justinbieber.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elsatia.justinbieber.utils.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class PlaylistStorageManager {

    private SQLiteDatabase database;
    private Storage dbHelper;
    private Context context;

    public PlaylistStorageManager(Context c) {
        context = c;
    }

    public PlaylistStorageManager open() throws SQLException {
        dbHelper = new Storage(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns -2 when the video id is already stored, otherwise the new row id, or -1 when
     * SQLiteDatabase.insert fails, for example on a null name in the NOT NULL column.
     */
    public long insert(VideoInfo song) {

        if (getSingleVideo(song.getVideoId()) != null)
            return -2;

        ContentValues contentValues = toContentValues(song);
        return database.insert(Storage.PLAYLIST_TABLE_NAME, null, contentValues);
    }

    /**
     * Selects the columns that cursorToVideo reads, newest first. The cursor is left on its first
     * row and the caller must close it.
     */
    public Cursor fetch() {
        String[] columns = {Storage._ID, Storage.NAME, Storage.CONTENT, Storage.CHANNEL, Storage.COUNT, Storage.DATE, Storage.VIDEO_ID, Storage.VIDEO_THUMB};
        Cursor cursor = database.query(Storage.PLAYLIST_TABLE_NAME, columns, null, null, null, null, Storage._ID + " DESC");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * The video id is compared with LIKE as an escaped literal, so % or _ in it act as wildcards.
     * Returns the newest match, or null when there is none.
     */
    public VideoInfo getSingleVideo(String videoId) {

        String select = "SELECT * FROM " + Storage.PLAYLIST_TABLE_NAME + " WHERE " + Storage.VIDEO_ID + " LIKE " + DatabaseUtils.sqlEscapeString(String.valueOf(videoId)) + " ORDER BY " + Storage._ID + " DESC";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        VideoInfo video;

        Cursor cursor = db.rawQuery(select, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            video = cursorToVideo(cursor);
            cursor.close();
            return video;
        }
        cursor.close();
        return null;
    }

    /**
     * Gives an empty list for an empty cursor and null when any exception occurs. The cursor is
     * closed on the normal path.
     */
    public List<VideoInfo> toVideos(Cursor cursor) {

        List<VideoInfo> videos = new ArrayList<VideoInfo>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    VideoInfo video = cursorToVideo(cursor);
                    videos.add(video);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            return null;
        }
        return videos;
    }

    /**
     * The row id is not read, so the returned objects carry no row id. The artist name is filled
     * from the NAME column because the playlist table has no artist column.
     */
    private VideoInfo cursorToVideo(Cursor cursor) {

        VideoInfo video = new VideoInfo();

        video.setVideoId(cursor.getString(cursor.getColumnIndex(Storage.VIDEO_ID)));
        video.setSongName(cursor.getString(cursor.getColumnIndex(Storage.NAME)));
        video.setArtistName(cursor.getString(cursor.getColumnIndex(Storage.NAME)));
        video.setChannelTitle(cursor.getString(cursor.getColumnIndex(Storage.CHANNEL)));
        video.setSongContent(cursor.getString(cursor.getColumnIndex(Storage.CONTENT)));
        video.setDate(cursor.getString(cursor.getColumnIndex(Storage.DATE)));
        video.setViewsCount(cursor.getString(cursor.getColumnIndex(Storage.COUNT)));
        video.setThumbnail(cursor.getString(cursor.getColumnIndex(Storage.VIDEO_THUMB)));

        return video;
    }

    /**
     * Counts all rows by loading them, which is the number of rows in the playlist table.
     */
    public int getCount() {
        String count = "SELECT * FROM " + Storage.PLAYLIST_TABLE_NAME + "  ORDER BY " + Storage._ID + " DESC";
        int rowCount = 0;

        Cursor cursor = database.rawQuery(count, null);
        if (cursor != null) {
            rowCount = cursor.getCount();
        }
        cursor.close();

        return rowCount;
    }

    /**
     * Returns the number of rows changed, which is 0 when songId does not match any row.
     */
    public int update(long songId, VideoInfo song) {
        ContentValues contentValues = toContentValues(song);

        return database.update(Storage.PLAYLIST_TABLE_NAME, contentValues, Storage._ID + " = " + songId, null);
    }

    /**
     * Only columns that exist in the playlist table are set. Content is set even when it is null,
     * so an update overwrites any stored content.
     */
    private ContentValues toContentValues(VideoInfo songInfo) {
        ContentValues values = new ContentValues();

        values.put(Storage.NAME, songInfo.getSongName());
        values.put(Storage.CONTENT, songInfo.getSongContent());
        values.put(Storage.CHANNEL, songInfo.getChannelTitle());
        values.put(Storage.COUNT, songInfo.getViewsCount());
        values.put(Storage.DATE, songInfo.getDate());
        values.put(Storage.VIDEO_ID, songInfo.getVideoId());
        values.put(Storage.VIDEO_THUMB, songInfo.getThumbnail());

        return values;
    }

    /**
     * Returns true whenever delete does not throw, even when nothing matched.
     */
    public boolean delete(String videoId) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

        try {
            String where = Storage.VIDEO_ID + " LIKE " + DatabaseUtils.sqlEscapeString(String.valueOf(videoId));
            sqLiteDatabase.delete(Storage.PLAYLIST_TABLE_NAME, where, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
