/*
 * Static helpers that turn cached file names and song titles into display titles, featured names
 * and embedded ids, format durations, pull ids out of YouTube links and build backend request
 * URLs. Cached downloads live under the app cache in a "video" or "music" folder. Their names
 * carry an id after FILE_ID_TAG, which getFileIdTag reads back and getVideoFileIfExists matches
 * on. Every API URL builder finishes through buildHttpUrl, which adds the app query parameter.
 * parseLyrics copies lyrics JSON from the backend into a VideoInfo.
 */
package com.elsatia.justinbieber.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Root of external storage with a trailing slash, read once when the class loads.
     */
    public static String sdroot = Environment.getExternalStorageDirectory().toString() + "/";
    public static final String VIDEO = "mp4";
    public static final String MUSIC = "mp3";
    /**
     * This class only holds the music foreground service id and on-flag below and never reads
     * either of them.
     */
    public static int MusicServiceForegroundID = 1125;
    public static boolean MusicForegroundService_On = false;

    /**
     * Separates a title from its id in cached file names, e.g. "Sorry---abc123.mp4"; the id is
     * whatever follows the last occurrence.
     */
    public static String FILE_ID_TAG = "---";

    /**
     * Cuts at the last dot, but only when the first dot is past index 0: "a.b.mp3" -> "a.b", while
     * ".mp3" is returned unchanged.
     */
    public static String getFileNameWithoutExtension(String title) {
        if(title.indexOf(".") > 0) {
            title = title.substring(0, title.lastIndexOf("."));
        }
        return title;
    }

    /**
     * Keeps what precedes the last FILE_ID_TAG; a title with no tag, or with the tag only at index
     * 0, is returned as is.
     */
    public static String getFileNameWithoutFileIdTag(String title) {
        if(title.indexOf(FILE_ID_TAG) > 0) {
            title = title.substring(0, title.lastIndexOf(FILE_ID_TAG));
        }
        return title;
    }

    /**
     * Returns the text after the last FILE_ID_TAG without its extension, e.g. "Sorry---abc123.mp4"
     * -> "abc123", or null when the tag is absent or only at index 0.
     */
    public static String getFileIdTag(String title) {
        String videoId = null;
        if(title.indexOf(FILE_ID_TAG) > 0) {
            title = title.substring(title.lastIndexOf(FILE_ID_TAG) + FILE_ID_TAG.length());
            title = getFileNameWithoutExtension(title);
            videoId = title;
        }
        return videoId;
    }

    public static File getVideoFileIfExists(Activity activity, String filterVideoId) {
        // A file matches only if its name ends in "mp4", contains the tag and carries exactly the
        // wanted id; a null filterVideoId throws inside the filter.
        FileFilter fileFilter = file -> file.isFile() && file.getName().endsWith(VIDEO) && file.getName().contains(FILE_ID_TAG) && filterVideoId.equals(getFileIdTag(file.getName()));
        // listFiles gives null if the folder cannot be listed, and requireNonNull turns that into
        // a NullPointerException rather than an empty result.
        File[] files = Objects.requireNonNull(getCacheDir(activity, VIDEO).listFiles(fileFilter));
        File file = null;
        // With several matches the first in listing order wins, and File.listFiles does not define
        // that order.
        if(files.length > 0) {
            file = files[0];
        }
        return file;
    }

    /**
     * Takes the part after the last slash and URL-decodes it, e.g. ".../My%20Song.mp3" -> "My
     * Song.mp3", keeping the extension; with no slash past index 0 the input comes back undecoded.
     */
    public static String getFileNameFromMp3(String url) {
        String title = url;
        if(url.lastIndexOf("/") > 0) {
            title = decodeString(url.substring(url.lastIndexOf("/") + 1));
        }
        return title;
    }

    /**
     * The extension goes first, then everything from the first "(", then " ft", "&" and "ft.". Any
     * exception is swallowed and the partly cleaned title returned, e.g. "Sorry (Lyric).mp3" ->
     * "Sorry ".
     */
    public static String getTitleFromSongName(final String songTitle) {
        String title = getFileNameWithoutExtension(songTitle);
        try {
            if(title.indexOf("(") > 0) {
                title = title.substring(0, title.indexOf("("));
            }
            if(title.indexOf(")") > 0) {
                title = title.substring(0, title.indexOf(")"));
            }
            // Only the marker is dropped and the names after it stay: "A ft B" -> "A B". When " ft
            // " is absent, any " ft" is replaced instead, as at the end of a title.
            if(title.indexOf(" ft ") > 0) {
                title = title.replaceAll(" ft ", " ");
            } else if(title.indexOf(" ft") > 0) {
                title = title.replaceAll(" ft", " ");
            }
            title = title.replaceAll("&", "");
            title = title.replace("ft.", "");
            title = decodeString(title);
        } catch (Exception e) { }
        return title;
    }

    /**
     * Takes the text after the first "ft." (checked before "feat.") and cuts it at a comma, dot or
     * parenthesis past index 0. For example, "Love Me ft. Ann, Bo.mp3" -> " Ann", keeping the
     * leading space. It returns "" when neither marker is past index 0, and any exception returns
     * what was built so far.
     */
    public static String getSongFeaturingName(String songTitle) {
        String title = "";
        try {
            String tag = "";
            if (songTitle.indexOf("ft.") > 0) {
                tag = "ft.";
                title = songTitle.substring(songTitle.indexOf(tag));
                if(title.length() >= tag.length()) {
                    title = title.substring(tag.length());
                }
            } else if(songTitle.indexOf("feat.") > 0) {
                tag = "feat.";
                title = songTitle.substring(songTitle.indexOf(tag));
                if(title.length() >= tag.length()) {
                    title = title.substring(tag.length());
                }
            } else {
                return title;
            }

            if(title.indexOf(",") > 0) {
                title = title.substring(0, title.indexOf(","));
            }

            if(title.indexOf(".") > 0) {
                title = title.substring(0, title.indexOf("."));
            }

            if(title.indexOf("(") > 0) {
                title = title.substring(0, title.indexOf("("));
            }

            if(title.indexOf(")") > 0) {
                title = title.substring(0, title.indexOf(")"));
            }
            title = Utils.getFileNameWithoutExtension(title);
        } catch (Exception e) { }
        return title;
    }

    /**
     * Whole seconds, e.g. 12345 -> 12 and 500 -> 0.
     */
    public static int getSecondFromStartMs(long ms) {
        return (int) (ms / 1000);
    }

    /**
     * Formats seconds as minutes:seconds with no padding and whole hours dropped, e.g. 200 ->
     * "3:20" and 3725 -> "2:5".
     */
    public static String getTotalFromDurationLength(long seconds) {
        long minutes = (seconds / 60) % 60;
        long second = seconds % 60;
        return minutes + ":" + second;
    }

    /**
     * Reads the duration in milliseconds through MediaMetadataRetriever and formats it, e.g.
     * 185000 -> "3:5". If the file cannot be opened or has no duration, the file is deleted and ""
     * is returned.
     */
    public static String getSongTimeFromFile(String filePath) {
        String total = "";
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(filePath);
            // extractMetadata gives null when the duration is missing, and parseLong rejects that,
            // so the case ends in the catch.
            long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            long second = (duration % 60000) / 1000;
            long minute = duration / 60000;
            total = minute + ":" + second;
        } catch (Exception e) {
            File file = new File(filePath);
            if(file.exists()) {
                file.delete();
            }
        }
        // Release runs after both success and failure; a failure while releasing is ignored so the
        // result is still returned.
        try { mediaMetadataRetriever.release(); } catch (Exception e) { }
        return total;
    }

    public static int getDeviceVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Any type other than VIDEO maps to the "music" folder; mkdir creates only this one level
     * under the app cache folder.
     */
    public static File getCacheDir(Context context, String type) {
        File cacheDir;
        if(type.equals(VIDEO)) {
            cacheDir = new File(context.getCacheDir(), "video");
        } else {
            cacheDir = new File(context.getCacheDir(), "music");
        }
        if(!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return cacheDir;
    }

    /**
     * Returns "playAll" for radio links and for list links without "&index" or "&t". It returns
     * the id for "watch?" links and for ytimg.com thumbnail paths, and the whole URL for user and
     * playlist pages. Otherwise it returns null, which includes null input, input under 3
     * characters and any exception.
     */
    public static String getYouTubeId(String youTubeUrl) {
        String pattern = "https?://(?:[0-9A-Z-]+\\.)?(?:youtu\\.be/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|</a>))[?=&+%\\w]*";
        String playAll = "playAll";
        if(youTubeUrl != null && youTubeUrl.length() >= 3) {
            try {
                if(youTubeUrl.contains("&start_radio")) {
                    return playAll;
                }
                // A list link with "&index" or "&t" falls through to id extraction instead.
                if(youTubeUrl.contains("&list=") && (!youTubeUrl.contains("&index") && !youTubeUrl.contains("&t"))) {
                    return playAll;
                }
                if (youTubeUrl.contains("watch?")) {
                    Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = compiledPattern.matcher(youTubeUrl);
                    if (matcher.find()) {
                        return matcher.group(1);
                    }
                } else if (youTubeUrl.contains("ytimg.com")) {
                    // webp
                    pattern = "(?:vi_webp\\/)([\\w-]+)";
                    Pattern compiledPattern = Pattern.compile(pattern);
                    Matcher matcher = compiledPattern.matcher(youTubeUrl);
                    if (matcher.find()) {
                        // group() includes the 8-character prefix "vi_webp/", so substring(8)
                        // leaves only the id.
                        return matcher.group().substring(8);
                    }

                    // jpg
                    pattern = "(?:vi\\/)([\\w-]+)";
                    compiledPattern = Pattern.compile(pattern);
                    matcher = compiledPattern.matcher(youTubeUrl);
                    if (matcher.find()) {
                        // Here the prefix "vi/" is 3 characters long, hence substring(3).
                        return matcher.group().substring(3);
                    }
                } else {
                    // user name or playlist
                    if(containsPageLink(youTubeUrl)) {
                        return youTubeUrl;
                    }
                }
            } catch (Exception e) {  }
        }
        return null;
    }

    private static boolean containsPageLink(String url) {
        return url.contains("/user/")
                || url.contains("playlist?")
                || url.contains("playlists?");
    }

    /**
     * Decodes %XX escapes as UTF-8 and turns '+' into a space. Only the encoding exception is
     * caught, so a bad escape such as "%zz" throws IllegalArgumentException to the caller.
     */
    public static String decodeString(final String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * The backend that answers the lyrics, link and search APIs.
     */
    public static String backendUrl = "http://203.0.113.10:8080";

    /**
     * Always adds q and ft, and adds youtube only when an id is given; HttpUrl.Builder
     * percent-encodes each value.
     */
    public static HttpUrl getLyricsApi(String youtubeId, String songTitle, String featuring) {
        final String path = backendUrl + "/api/music/lyrics/";
        HttpUrl.Builder builder = HttpUrl.parse(path).newBuilder()
            .addQueryParameter("q", songTitle)
            .addQueryParameter("ft", featuring);
        if(youtubeId != null) {
            builder.addQueryParameter("youtube", youtubeId);
        }
        return buildHttpUrl(builder);
    }

    /**
     * track is always sent empty and artist is fixed; only type and video_id vary per call.
     */
    public static HttpUrl getMusicLinkApi(String type, String videoId) {
        final String path = backendUrl + "/api/link/";
        return buildHttpUrl(
            HttpUrl.parse(path).newBuilder()
                .addQueryParameter("track", "")
                .addQueryParameter("artist", "Justin Bieber")
                .addQueryParameter("action", "music_link")
                .addQueryParameter("type", type)
                .addQueryParameter("video_id", videoId)
        );
    }

    public static HttpUrl getSearchApi(String searchKey, String channelId, String channelName, String fixArtist, String maxResults) {
        final String path = backendUrl + "/api/youtube/search/";
        return buildHttpUrl(
            HttpUrl.parse(path).newBuilder()
                .addQueryParameter("q", searchKey)
                .addQueryParameter("channel_id", channelId)
                .addQueryParameter("channel_name", channelName)
                .addQueryParameter("artist_channel_name", fixArtist)
                .addQueryParameter("max", maxResults)
        );
    }

    /**
     * Every URL from the three API builders passes through here, so each one carries the app
     * parameter.
     */
    private static HttpUrl buildHttpUrl(HttpUrl.Builder builder) {
        builder.addQueryParameter("app", "com.elsatia.justinbieber");
        return builder.build();
    }

    /**
     * On API 23 and later, a missing grant starts the system prompt and returns false at once. The
     * answer arrives in the activity's onRequestPermissionsResult with request code 1, so callers
     * must continue from there.
     */
    public static boolean isStoragePermissionGranted(Activity activity) {
        int WRITE_EXTERNAL_STORAGE_CODE = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("STORAGE_PER","Permission is granted");
                return true;
            } else {
                Log.v("STORAGE_PER","Permission is revoked");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_CODE);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("STORAGE_PER","Permission is granted");
            return true;
        }
    }

    /**
     * True only for a non-null video whose lyrics were set, as parseLyrics does from "content_3".
     */
    public static boolean hasLyrics(VideoInfo video) {
        return video != null && video.getSongLyrics() != null;
    }

    public static String getAppVersion(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionName;
    }

    /**
     * versionCode is the plain int field of PackageInfo, deprecated on newer APIs in favour of
     * getLongVersionCode.
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionCode;
    }

    /**
     * Needs a "choosen" object in resp, else it throws JSONException. Nothing is set unless that
     * object has content_title or content_1. In that case the whole object is stored in
     * songContent as a JSON string. Each later field is copied only when present, so earlier
     * values on video survive.
     */
    public static void parseLyrics(JSONObject resp, VideoInfo video) throws JSONException {
        JSONObject jsonObject = resp.getJSONObject("choosen");
        if(jsonObject.has("content_title") || jsonObject.has("content_1")) {
            video.setSongContent(jsonObject.toString());
            // track wins over name when both exist.
            if(jsonObject.has("track")) {
                video.setSongName(jsonObject.getString("track"));
            } else if(jsonObject.has("name")) {
                video.setSongName(jsonObject.getString("name"));
            }
            if(jsonObject.has("track_length")) {
                // track_length is read as seconds, e.g. 215 -> "3:35".
                video.setDuration(getTotalFromDurationLength(jsonObject.getLong("track_length")));
            }
            if(jsonObject.has("content_title")) {
                video.setArtistName(jsonObject.getString("content_title"));
            }
            if(jsonObject.has("content_3")) {
                video.setSongLyrics(jsonObject.getString("content_3"));
            }
            if(jsonObject.has("content_img")) {
                video.setThumbnail(jsonObject.getString("content_img"));
            }
        }
    }

    public static String getAppPackageName(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.packageName;
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, or "" if the lookup throws.
     */
    public static String getDeviceId(final Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "";
        }
    }
}
