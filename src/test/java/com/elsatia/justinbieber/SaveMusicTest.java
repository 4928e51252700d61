/*
 * Follows a video's music from the save button to the downloads table and the music player, on
 * Robolectric with the backend at the stub server. A save goes through the save button, the format
 * sheet, the mp3 item and a confirm dialog, then a download. The progress layout shows until the
 * download ends with a file in the music cache, a row in DownloadStorageManager and a snackbar.
 * Other tests cover cancelling, failing answers, unreadable lyrics, missing permission, the
 * table's own rules and the file-name helpers in Utils.
 */
package com.elsatia.justinbieber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatia.justinbieber.music.MusicPlayer;
import com.elsatia.justinbieber.storage.DownloadStorageManager;
import com.elsatia.justinbieber.utils.Utils;
import com.elsatia.justinbieber.utils.VideoInfo;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveMusicTest {

    /**
     * A video id the stub server knows, with a title and an mp3 to serve.
     */
    private static final String SORRY = "Song00000A1";
    private Application app;

    @Before
    public void setUp() throws Exception {
        Helpers.useStubServer();
        app = RuntimeEnvironment.getApplication();
    }

    private static File songFile(String title, String videoId) {
        // This is where a saved song lands: the music cache, named by title, Utils.FILE_ID_TAG,
        // the id and .mp3.
        return new File(Utils.getCacheDir(RuntimeEnvironment.getApplication(), Utils.MUSIC),
                title + Utils.FILE_ID_TAG + videoId + ".mp3");
    }

    private VideoActivity openVideo(String videoId) throws InterruptedException {
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra("videoId", videoId)).setup().get();
        // The activity fills curVideoId once its video details arrive off the main thread, so
        // waiting for it means the details are in.
        Helpers.waitUntil(() -> ReflectionHelpers.getField(activity, "curVideoId") != null);
        return activity;
    }

    /** Save button, then the sheet's mp3 item; returns the dialog that asks to confirm, if any. */
    private static AlertDialog chooseMp3(VideoActivity activity) {
        activity.findViewById(R.id.save_music).performClick();
        Helpers.idleFor(100);
        activity.getSupportFragmentManager().findFragmentByTag("ActionBottomDialog").getView()
                .findViewById(R.id.action_1).performClick();
        Helpers.idleFor(100);
        // Returns null when the latest dialog is not an AlertDialog, as when the song is already
        // saved or permission is missing.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle runs the work that the click posted, which starts the download.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveAVideosMusicThenFindItInTheMusicPlayer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = songFile("Justin Bieber - Sorry (Lyric Video)", SORRY);
        // Registered before the download, so reading the finished file's duration gives 12000 ms.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        VideoActivity activity = openVideo(SORRY);
        View progress = activity.findViewById(R.id.progress_layout);

        yes(chooseMp3(activity));
        // Progress shows as soon as the confirm click's work has run, and it hides when the
        // download is done.
        assertEquals(View.VISIBLE, progress.getVisibility());
        Helpers.waitUntil(() -> progress.getVisibility() == View.GONE);

        // More than 40,000 bytes shows that the body was copied, not just that a file was created.
        assertTrue(file.length() > 40_000);
        DownloadStorageManager storage = new DownloadStorageManager(app);
        storage.open();
        VideoInfo song = storage.getSingleSong(SORRY, "mp3");
        assertEquals(file.getAbsolutePath(), song.getLink());
        assertNotNull(song.getSongName());

        // The snackbar's text view sits two levels below its SnackbarLayout, so the action is
        // found from there.
        Snackbar.SnackbarLayout bar = (Snackbar.SnackbarLayout) activity.findViewById(com.google.android.material.R.id.snackbar_text).getParent().getParent();
        TextView action = bar.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.sectionName2), action.getText().toString());
        action.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), player.getComponent().getClassName());
        // Must run before the player is built, so that its bindService gets the real service's
        // binder.
        Helpers.musicService();
        MusicPlayer musicPlayer = Robolectric.buildActivity(MusicPlayer.class, player).setup().get();
        RecyclerView tracks = musicPlayer.findViewById(R.id.tracks);
        // Exactly one track, the song just saved.
        assertEquals(1, tracks.getAdapter().getItemCount());

        // Reset so that the dialog from the first save cannot count as a new one.
        ShadowDialog.reset();
        // A second save of the same id and format is refused with a toast and no dialog.
        assertNull(chooseMp3(activity));
        assertEquals("Song already exists in downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesTheFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoActivity activity = openVideo(SORRY);

        yes(chooseMp3(activity));
        // songLoader is set once the download task has been created.
        Helpers.waitUntil(() -> ReflectionHelpers.getField(activity, "songLoader") != null);
        activity.findViewById(R.id.btnCancel).performClick();
        // A real-time sleep lets the background thread see the cancel and delete its file before
        // the looper delivers the result.
        Thread.sleep(300);
        Helpers.idleFor(100);

        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
        assertEquals("download: cancel by user", ShadowToast.getTextOfLatestToast());
        assertFalse(songFile("Justin Bieber - Sorry (Lyric Video)", SORRY).exists());
        DownloadStorageManager storage = new DownloadStorageManager(app);
        storage.open();
        assertNull(storage.getSingleSong(SORRY, "mp3"));
    }

    @Test
    public void aFailedOrMalformedLinkAnswerSaysTimeout() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An id whose link answer from the stub server is unusable.
        VideoActivity activity = openVideo("Unknown0001");
        View progress = activity.findViewById(R.id.progress_layout);

        yes(chooseMp3(activity));
        Helpers.waitUntil(() -> progress.getVisibility() == View.GONE);
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // A failing answer ends in this timeout message.
        assertEquals("Saving Music: timeout. try again later..", text.getText().toString());

        // A loopback port where no server is started; the progress must still end hidden.
        Utils.backendUrl = "http://127.0.0.1:1";
        ShadowDialog.reset();
        yes(chooseMp3(activity));
        Helpers.waitUntil(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void aSongWhoseLyricsCannotBeReadIsSavedUnderItsTitle() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = songFile("Justin Bieber - Sorry (Lyric Video)", SORRY);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        VideoActivity activity = openVideo(SORRY);
        View progress = activity.findViewById(R.id.progress_layout);

        // Confirms without idling, then runs one task at a time until the download has started, so
        // the backend can be swapped partway through.
        chooseMp3(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (progress.getVisibility() != View.VISIBLE) shadowOf(Looper.getMainLooper()).runOneTask();
        // From here on, every backend answer breaks off early, so the lyrics request made after
        // the download throws while reading.
        Utils.backendUrl = Helpers.brokenServer();
        Helpers.waitUntil(() -> progress.getVisibility() == View.GONE);
        Helpers.waitUntil(() -> "unable to load the lyrics ".equals(ShadowToast.getTextOfLatestToast()));

        DownloadStorageManager storage = new DownloadStorageManager(app);
        storage.open();
        VideoInfo song = storage.getSingleSong(SORRY, "mp3");
        // With no lyrics, the song keeps the video title and an empty artist.
        assertEquals("Justin Bieber - Sorry (Lyric Video)", song.getSongName());
        assertEquals("", song.getArtist());
        Cursor row = storage.fetch("mp3");
        // The 12000 ms registered above prints as minutes and seconds, 0:12.
        assertEquals("0:12", row.getString(row.getColumnIndex("song_duration")));
        row.close();
    }

    @Test
    public void withoutStoragePermissionItAsksAndSavesNothing() throws Exception {
        VideoActivity activity = openVideo(SORRY);

        // Without the grant, no confirm dialog opens. The storage permission is requested instead,
        // and nothing downloads.
        assertNull(chooseMp3(activity));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
    }

    @Test
    public void downloadsTableRules() throws Exception {
        DownloadStorageManager storage = new DownloadStorageManager(app);
        storage.open();
        // Quotes in the title and id must survive both the file name and the table.
        File file = songFile("It's \"quoted\"", "Id'0");
        // An empty file is enough, because the duration comes from the registered metadata, not
        // from the bytes.
        file.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "215000");
        VideoInfo song = new VideoInfo();
        song.setVideoId("Id'0");
        song.setFormat("mp3");
        song.setSongName("It's \"quoted\"");
        song.setArtistName("O'Artist");
        song.setLinkPath(file.getAbsolutePath());

        assertTrue(storage.insert(song) > 0);
        assertEquals(-2, storage.insert(song));
        VideoInfo stored = storage.getSingleSong("Id'0", "mp3");
        assertEquals("It's \"quoted\"", stored.getSongName());
        // 215000 ms is 215 s, which is 3 min 35 s.
        assertEquals("3:35", stored.getDuration());
        // Lookup needs both the id and the format to match.
        assertNull(storage.getSingleSong("Id'0", "mp4"));

        file.delete();
        // Once the file is gone, the lookup returns null and the count drops to 0, so a missing
        // file also loses its row.
        assertNull(storage.getSingleSong("Id'0", "mp3"));
        assertEquals(0, storage.getCount());
    }

    @Test
    public void titleFeaturingAndFileNameParsing() {
        // Title parsing strips the bracketed part and the extension, and removes ft and & while
        // keeping their spaces, hence the trailing and double spaces.
        assertEquals("Sorry ", Utils.getTitleFromSongName("Sorry (Lyric).mp3"));
        assertEquals("Love Yourself Ed Sheeran", Utils.getTitleFromSongName("Love Yourself ft Ed Sheeran"));
        assertEquals("Baby  Ludacris", Utils.getTitleFromSongName("Baby & Ludacris"));
        // The featured name is whatever follows ft. or feat., up to a comma or an opening bracket,
        // with spaces kept. A name with neither gives an empty string.
        assertEquals(" Name", Utils.getSongFeaturingName("Song ft. Name, Other.mp3"));
        assertEquals(" Ed Sheeran ", Utils.getSongFeaturingName("Love Yourself feat. Ed Sheeran (Live)"));
        assertEquals("", Utils.getSongFeaturingName("Sorry"));
        // Cuts at the last dot, except that a leading dot leaves the name whole.
        assertEquals("a.b", Utils.getFileNameWithoutExtension("a.b.mp4"));
        assertEquals(".mp3", Utils.getFileNameWithoutExtension(".mp3"));
        // Splits at the last id tag; an empty name before the tag gives null.
        assertEquals("A---B", Utils.getFileNameWithoutFileIdTag("A---B---id.mp3"));
        assertEquals("id", Utils.getFileIdTag("A---B---id.mp3"));
        assertNull(Utils.getFileIdTag("---id.mp3"));
        // Takes the last path segment and decodes percent escapes, so %20 becomes a space.
        assertEquals("My Song.mp3", Utils.getFileNameFromMp3("http://host/media/My%20Song.mp3"));
    }
}
