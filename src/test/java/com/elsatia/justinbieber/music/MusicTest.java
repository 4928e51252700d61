/*
 * Robolectric checks of the saved-music screens and MusicService: the track list, swipe-to-delete
 * with undo, MusicDetail controls, synced lyrics, the lyrics lookup for songs saved without them,
 * notification and broadcast actions, the service's list indexing and end-of-song modes, and the
 * DownloadStorageManager queries. Songs are stored through saveSong, which writes a file and
 * registers it with the media shadows so that playback can prepare it. setUp opens the storage and
 * takes the shared service; tearDown stops that service so playback does not carry into the next
 * test. Most tests open MusicPlayer first; its fab or a tapped row starts MusicDetail, which is
 * opened by hand from the recorded intent.
 */
package com.elsatia.justinbieber.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.transition.Transition;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatia.justinbieber.Consts;
import com.elsatia.justinbieber.Helpers;
import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.storage.DownloadStorageManager;
import com.elsatia.justinbieber.utils.Utils;
import com.elsatia.justinbieber.utils.VideoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * Lyrics in the saved-song format, each line a text plus a minutes and seconds time: lines at
     * 0:01, 0:03 and 1:05.
     */
    private static final String LYRICS = "[{\"text\":\"one\",\"time\":{\"seconds\":1,\"minutes\":0}},"
            + "{\"text\":\"two\",\"time\":{\"seconds\":3,\"minutes\":0}},"
            + "{\"text\":\"three\",\"time\":{\"seconds\":5,\"minutes\":1}}]";

    private Application app;
    private DownloadStorageManager storage;
    /**
     * Obtained through Helpers.musicService(); tests call it directly and tearDown stops it.
     */
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        Helpers.useStubServer();
        app = RuntimeEnvironment.getApplication();
        storage = new DownloadStorageManager(app);
        storage.open();
        service = Helpers.musicService();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** A saved song with its file; the shadow decoder stands for the device's. */
    private VideoInfo saveSong(String name, String videoId, String lyrics) throws Exception {
        // The file name joins the song name, FILE_ID_TAG and the video ID. The single byte only
        // makes the file exist; its duration and playback come from the shadows below.
        File file = new File(Utils.getCacheDir(app, Utils.MUSIC), name + Utils.FILE_ID_TAG + videoId + ".mp3");
        Files.write(file.toPath(), new byte[]{1});
        // Both shadows report 200,000 ms (3:20): the retriever for the shown duration and the
        // player for preparing, with no preparation delay.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(200000, 0));
        VideoInfo song = new VideoInfo();
        song.setSongName(name);
        song.setArtistName("Justin Bieber");
        song.setVideoId(videoId);
        song.setFormat(Utils.MUSIC);
        song.setSongLyrics(lyrics);
        song.setLinkPath(file.getAbsolutePath());
        // Keeps the row ID returned by insert on the song, since tests compare it with SQL_ID
        // extras and service entries.
        song.setID((int) storage.insert(song));
        return song;
    }

    private MusicPlayer openPlayer() {
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class).setup().get();
        // Idles 100 ms so start-up work runs before views are read.
        Helpers.idleFor(100);
        return player;
    }

    /** Opens MusicDetail as the intent says, still open once bound, and ends its enter transition. */
    private MusicDetail openDetail(Intent intent) throws Exception {
        MusicDetail detail = Robolectric.buildActivity(MusicDetail.class, intent).setup().get();
        Helpers.idleFor(100);
        assertFalse(detail.isFinishing());
        Transition enter = detail.getWindow().getSharedElementEnterTransition();
        // Each listener on the shared-element enter transition, held in Transition's private
        // mListeners, is sent onTransitionEnd by hand so code waiting for the end of the
        // transition runs.
        List<Transition.TransitionListener> listeners = ReflectionHelpers.getField(enter, "mListeners");
        for (Transition.TransitionListener listener : listeners) listener.onTransitionEnd(enter);
        return detail;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void playing(int index) throws InterruptedException {
        // Waits until the service is playing and its current list index equals index; index is a
        // list position, not a storage row ID.
        Helpers.waitUntil(() -> service.isPlaying() && service.getCurSongId() == index);
    }

    @Test
    public void playerListsSavedSongsAndPlaysTheLastOne() throws Exception {
        VideoInfo older = saveSong("Older", "Song00000A1", LYRICS);
        VideoInfo newest = saveSong("Newest", "Song00000B2", LYRICS);
        MusicPlayer player = openPlayer();
        RecyclerView tracks = player.findViewById(R.id.tracks);

        // The name view shows the song count. The list is newest first, so index 0 is Newest and
        // index 1 the older song, both in the view and in the service.
        assertEquals("2", text(player, R.id.name));
        assertEquals("Newest", ((TextView) tracks.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(2, service.getSongs().size());
        assertEquals(older.getID(), service.getSong(1).getID());

        // The fab opens the detail for the last saved song: its row ID goes in SQL_ID and list
        // index 0 in SONG_ID.
        player.findViewById(R.id.fab).performClick();
        Intent detail = shadowOf(player).getNextStartedActivity();
        assertEquals(MusicDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(newest.getID(), detail.getIntExtra(MusicActivity.SQL_ID, -1));
        assertEquals(0, detail.getIntExtra(MusicActivity.SONG_ID, -1));
    }

    @Test
    public void aSwipedSongIsDeletedUnlessUndone() throws Exception {
        VideoInfo song = saveSong("Song", "Song00000A1", LYRICS);
        VideoInfo newest = saveSong("Newest", "Song00000B2", LYRICS);
        MusicPlayer player = openPlayer();
        RecyclerView tracks = player.findViewById(R.id.tracks);
        // The swipe callback comes from the ItemTouchHelper attached as the list's first item
        // decoration, read through its private mCallback field.
        ItemTouchHelper.SimpleCallback swipe = ReflectionHelpers.getField(tracks.getItemDecorationAt(0), "mCallback");

        RecyclerView.ViewHolder row = tracks.findViewHolderForAdapterPosition(0);
        // Swiping left removes the row at once but not the file. The snackbar's undo brings the
        // row back, and the file is still on disk 5 s later.
        swipe.onSwiped(row, ItemTouchHelper.LEFT);
        row.itemView.performClick();
        Helpers.idleFor(100);
        assertEquals(1, tracks.getAdapter().getItemCount());
        player.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Helpers.idleFor(5000);
        assertEquals(2, tracks.getAdapter().getItemCount());
        assertTrue(new File(newest.getLink()).exists());

        // Both rows are swiped in turn with no undo; after 5 s both files are gone.
        swipe.onSwiped(tracks.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        Helpers.idleFor(100);
        swipe.onSwiped(tracks.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        Helpers.idleFor(5000);
        assertFalse(new File(newest.getLink()).exists());
        assertFalse(new File(song.getLink()).exists());
    }

    @Test
    public void aTappedSongPlaysWithTimeAndSyncedLyrics() throws Exception {
        // One lyric line per second for the first 120 s, each line's text being its own m:ss time,
        // so the shown line can be compared with the shown time.
        StringBuilder everySecond = new StringBuilder("[");
        for (int i = 0; i < 120; i++) {
            everySecond.append(String.format("{\"text\":\"%d:%02d\",\"time\":{\"seconds\":%d,\"minutes\":%d}},",
                    i / 60, i % 60, i % 60, i / 60));
        }
        saveSong("Older", "Song00000A1", everySecond + "]");
        saveSong("Newest", "Song00000B2", LYRICS);
        MusicPlayer player = openPlayer();
        ((RecyclerView) player.findViewById(R.id.tracks)).getChildAt(1).performClick();
        MusicDetail detail = openDetail(shadowOf(player).getNextStartedActivity());

        playing(1);
        assertEquals("Older", service.getCurrentSong().getSongName());
        assertEquals("Older", text(detail, R.id.title));
        // Waits for a time past 0:00 so a line after the first is shown.
        Helpers.waitUntil(() -> text(detail, R.id.time).matches("\\d:\\d\\d") && !text(detail, R.id.time).equals("0:00"));
        String time = text(detail, R.id.time);
        // 200,000 ms is 200 s, shown as 3:20.
        assertEquals("3:20", text(detail, R.id.duration));
        assertEquals(time, text(detail, R.id.lyrics_body));
        // lyrics_body2 holds the line after the current one: for time 0:07, substring(2) is 07,
        // which gives 7 + 1 = 8, padded to 0:08.
        int second = Integer.parseInt(time.substring(2)) + 1;
        assertEquals(time.charAt(0) + ":" + (second < 10 ? "0" : "") + second, text(detail, R.id.lyrics_body2));
    }

    @Test
    public void detailControlsActOnTheService() throws Exception {
        saveSong("Older", "Song00000A1", LYRICS);
        saveSong("Newest", "Song00000B2", LYRICS);
        MusicPlayer player = openPlayer();
        player.findViewById(R.id.fab).performClick();
        MusicDetail detail = openDetail(shadowOf(player).getNextStartedActivity());
        playing(0);
        Helpers.idleFor(20000);
        // After 20 s of playback, forward adds 15,000 ms and backward takes it off again, each
        // within 500 ms.
        int position = service.getCurrentPosition();
        detail.onForward(null);
        Helpers.idleFor(0);
        assertEquals(position + 15000, service.getCurrentPosition(), 500);
        detail.onBackward(null);
        Helpers.idleFor(0);
        assertEquals(position, service.getCurrentPosition(), 500);
        // Prev here restarts song 0 at position 0; the following next moves to index 1, Older.
        detail.onPrev(null);
        Helpers.idleFor(0);
        assertEquals(0, service.getCurrentPosition(), 500);
        detail.onNext(null);
        playing(1);
        assertEquals("Older", text(detail, R.id.title));
        // Next at the last index, 1, stays there.
        detail.onNext(null);
        assertEquals(1, service.getCurSongId());

        ImageView repeat = detail.findViewById(R.id.repeat);
        // Repeat turns on single-song repeat and the orange repeat-one icon; shuffle toggles on
        // and off, with matching icons.
        repeat.performClick();
        assertTrue(service.isSongRepeat());
        assertEquals(R.drawable.ic_repeat_one_orange_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        ImageView shuffle = detail.findViewById(R.id.shuffle);
        shuffle.performClick();
        assertTrue(service.isSongShuffle());
        assertEquals(R.drawable.ic_shuffle_on_24dp, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
        shuffle.performClick();
        assertFalse(service.isSongShuffle());
        assertEquals(R.drawable.ic_shuffle_off_24dp, shadowOf(shuffle.getDrawable()).getCreatedFromResId());

        // Play/pause pauses the service and also finishes the detail screen.
        detail.onPlayPauseBtn(null);
        assertTrue(service.isPaused());
        assertTrue(detail.isFinishing());

        // With the service unbindable, a detail opened without extras must survive taps on repeat
        // and shuffle; nothing else is checked.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MusicService.class));
        MusicDetail unbound = Robolectric.buildActivity(MusicDetail.class).setup().get();
        unbound.findViewById(R.id.repeat).performClick();
        unbound.findViewById(R.id.shuffle).performClick();
    }

    @Test
    public void aSongWithoutLyricsHasThemLookedUpAndSaved() throws Exception {
        saveSong("Other", "Song00000B2", LYRICS);
        // Saved without lyrics under a name with a suffix; once the lyrics are looked up, the
        // stored name becomes Sorry and the file path stays the same.
        VideoInfo song = saveSong("Sorry (Lyric Video)", "Song00000A1", null);
        MusicPlayer player = openPlayer();
        player.findViewById(R.id.fab).performClick();
        // Opens the detail on the newest song, the one without lyrics, and moves on to the next
        // song at once.
        openDetail(shadowOf(player).getNextStartedActivity()).onNext(null);
        // The first song's start, still queued, plays whatever player is current: wait off the main
        // looper until the next song's player is prepared.
        for (int i = 0; i < 500 && shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mp")).getState()
                != ShadowMediaPlayer.State.PREPARED; i++) Thread.sleep(20);

        // Waits until the lookup has stored lyrics in the song's row, then checks the toast, the
        // shortened name, the unchanged link and the saved text.
        Helpers.waitUntil(() -> storage.getSingleSong(song.getID(), "mp3").getSongLyrics() != null);
        assertEquals("lyrics saved: Justin Bieber Sorry ", ShadowToast.getTextOfLatestToast());
        VideoInfo saved = storage.getSingleSong(song.getID(), "mp3");
        assertEquals("Sorry", saved.getSongName());
        assertEquals(song.getLink(), saved.getLink());
        assertTrue(saved.getSongLyrics().contains("First line of the first song"));
    }

    @Test
    public void aFailedLyricsLookupSaysSo() throws Exception {
        saveSong("Sorry", "Song00000A1", null);
        // backendUrl is a shared static; the added path makes the lookup fail, which must end in
        // the failure toast.
        Utils.backendUrl += "/moved";
        MusicPlayer player = openPlayer();
        player.findViewById(R.id.fab).performClick();
        openDetail(shadowOf(player).getNextStartedActivity());

        Helpers.waitUntil(() -> "unable to download the lyrics Justin Bieber Sorry".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationAndBroadcastsControlPlayback() throws Exception {
        VideoInfo older = saveSong("Older", "Song00000A1", LYRICS);
        saveSong("Newest", "Song00000B2", LYRICS);
        MusicPlayer player = openPlayer();
        player.findViewById(R.id.fab).performClick();
        MusicDetail detail = openDetail(shadowOf(player).getNextStartedActivity());
        playing(0);

        // The service runs in the foreground with an expanded layout. Its content intent reopens
        // MusicDetail, marked as coming from the notification, and that detail shows the current
        // song, Newest.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification.bigContentView);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MusicDetail.class.getName(), open.getComponent().getClassName());
        assertEquals(MusicActivity.FROM_NOTIFICATION, open.getIntExtra(MusicActivity.SONG_FROM, -1));
        MusicDetail fromNotification = Robolectric.buildActivity(MusicDetail.class, open).setup().get();
        Helpers.idleFor(100);
        assertEquals("Newest", text(fromNotification, R.id.title));

        // PLAY_ACTION sent to the service toggles: the first pauses, the second plays again.
        service.onStartCommand(new Intent(MusicService.PLAY_ACTION), 0, 1);
        assertTrue(service.isPaused());
        service.onStartCommand(new Intent(MusicService.PLAY_ACTION), 0, 1);
        assertTrue(service.isPlaying());
        // The current MediaPlayer is kept so the test can check that NEXT_ACTION releases it
        // (state END) when the next song gets its own player.
        MediaPlayer first = ReflectionHelpers.getField(service, "mp");
        service.onStartCommand(new Intent(MusicService.NEXT_ACTION), 0, 1);
        playing(1);
        Helpers.idleFor(100);
        assertEquals(older.getSongName(), text(detail, R.id.title));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        notification = shadowOf(service).getLastForegroundNotification();
        // The refreshed notification opens index 1, and its channel has low importance.
        assertEquals(1, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra(MusicActivity.SONG_ID, -1));
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()).getImportance());
        service.onStartCommand(new Intent(MusicService.PREV_ACTION), 0, 1);
        playing(0);

        // The same actions sent as broadcasts also act on the service; STOP_ACTION ends playback.
        Consts.broadcastOnMusicAction(app, 0, "", MusicService.PAUSE_ACTION);
        Helpers.idleFor(100);
        assertTrue(service.isPaused());
        Consts.broadcastOnMusicAction(app, 0, "", MusicService.PLAY_ACTION);
        Helpers.idleFor(100);
        assertTrue(service.isPlaying());
        Consts.broadcastOnMusicAction(app, 0, "", MusicService.NEXT_ACTION);
        playing(1);
        Consts.broadcastOnMusicAction(app, 0, "", MusicService.PREV_ACTION);
        playing(0);
        Consts.broadcastOnMusicAction(app, 0, "", MusicService.STOP_ACTION);
        Helpers.idleFor(100);
        assertFalse(service.isPlaying());

        service.onStartCommand(new Intent(MusicService.PLAY_ACTION), 0, 1);
        playing(0);
        // This action stops playback and the service itself.
        service.onStartCommand(new Intent("stopforground_action"), 0, 1);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceListIndexing() throws Exception {
        VideoInfo a = saveSong("A", "Song00000A1", LYRICS);
        VideoInfo b = saveSong("B", "Song00000B2", LYRICS);
        VideoInfo c = saveSong("C", "Song00000C3", LYRICS);
        // Two of the three saved songs make up the service list; c is left out so that appending
        // can be checked.
        service.setSong(new java.util.ArrayList<>(java.util.Arrays.asList(a, b)));

        // setCurrentSong returns the song's index and appends the song when it is absent: b is
        // found at 1, c is added at 2, and the list grows to 3. getSongID gives -1 for an unknown
        // song, and getSong gives null past the end.
        assertEquals(1, service.setCurrentSong(b));
        assertEquals(2, service.setCurrentSong(c));
        assertEquals(3, service.getSongs().size());
        assertEquals(0, service.getSongID(a));
        assertEquals(-1, service.getSongID(new VideoInfo()));
        assertNull(service.getSong(3));
        // Next at the last index, 2, and prev at index 0 return null instead of wrapping; next
        // from 0 returns b and sets the index to 1.
        assertNull(service.next());
        service.setCurSongId(0);
        assertNull(service.prev());
        assertEquals(b.getID(), service.next().getID());
        assertEquals(1, service.getCurSongId());
    }

    @Test
    public void aSongsEndFollowsRepeatShuffleOrStops() throws Exception {
        service.setSong(new java.util.ArrayList<>(java.util.Arrays.asList(
                saveSong("A", "Song00000A1", LYRICS), saveSong("B", "Song00000B2", LYRICS))));
        // Counts onFinish calls; a one-element array lets the anonymous listener change it.
        int[] finished = {0};
        service.setListener(new MusicService.Listener() {
            public void onStart(long duration) { }
            public void onDownloadProgress(boolean isDownloading, int progress) { }
            public void onProgress(int thumb, long seconds, long minutes) { }
            public void onFinish(int duration) { finished[0]++; }
        });

        // Each 200 s idle spans one full 200,000 ms song.
        service.start(1);
        playing(1);
        // With repeat on, the song restarts at position 0, still at index 1, and onFinish is not
        // called.
        service.setSongRepeat(true);
        Helpers.idleFor(200_000);
        playing(1);
        assertEquals(0, service.getCurrentPosition(), 500);
        assertEquals(0, finished[0]);

        service.setSongRepeat(false);
        // With shuffle on, the song's end calls onFinish once and playback goes on.
        service.setSongShuffle(true);
        Helpers.idleFor(200_000);
        Helpers.waitUntil(service::isPlaying);
        assertEquals(1, finished[0]);

        // With neither mode on, the end of index 1, the last song, stops playback and calls
        // onFinish again, for 2 in all.
        service.setSongShuffle(false);
        Helpers.idleFor(200_000);
        assertFalse(service.isPlaying());
        assertEquals(2, finished[0]);
    }

    @Test
    public void lyricsParsingAndTimeFormatting() throws Exception {
        MusicPlayer player = openPlayer();
        VideoInfo song = new VideoInfo();
        song.setSongLyrics(LYRICS);

        // getTimeValue turns ms into m:ss: 125,000 ms is 125 s, so 2:05; 3,725,000 ms is 62 min 5
        // s and stays 62:05, with no hour part.
        assertEquals("2:05", player.getTimeValue(125000));
        assertEquals("62:05", player.getTimeValue(3725000));
        // parseLyrics takes seconds, then minutes: 0:03 shows two, with the next line, three,
        // below it; 1:05 is the last line, so both views show three.
        player.parseLyrics(song, 3, 0, false);
        assertEquals("two", text(player, R.id.lyrics_body));
        assertEquals("three", text(player, R.id.lyrics_body2));
        player.parseLyrics(song, 5, 1, false);
        assertEquals("three", text(player, R.id.lyrics_body));
        assertEquals("three", text(player, R.id.lyrics_body2));
        // No line starts at 0:05, so three stays shown.
        player.parseLyrics(song, 5, 0, false);
        assertEquals("three", text(player, R.id.lyrics_body));
        // With the last flag true and no line at 59:59, the views go back to the first two lines.
        player.parseLyrics(song, 59, 59, true);
        assertEquals("one", text(player, R.id.lyrics_body));
        assertEquals("two", text(player, R.id.lyrics_body2));
        // Unterminated JSON and a line without a time must not throw, and they leave the shown
        // line as it was.
        song.setSongLyrics("[{\"text\":\"x\"");
        player.parseLyrics(song, 0, 0, true);
        song.setSongLyrics("[{\"text\":\"x\",\"at\":1}]");
        player.parseLyrics(song, 0, 0, true);
        assertEquals("one", text(player, R.id.lyrics_body));
    }

    @Test
    public void lastSongAndSongByRowId() throws Exception {
        // getLastSong gives null when there are no rows and otherwise the latest inserted song of
        // the format; getSingleSong finds a row only under its own format.
        assertNull(storage.getLastSong(Utils.MUSIC));
        VideoInfo older = saveSong("Older", "Song00000A1", LYRICS);
        VideoInfo newest = saveSong("Newest", "Song00000B2", LYRICS);

        assertEquals(newest.getID(), storage.getLastSong(Utils.MUSIC).getID());
        assertEquals("Older", storage.getSingleSong(older.getID(), Utils.MUSIC).getSongName());
        assertNull(storage.getSingleSong(older.getID(), Utils.VIDEO));
        // After the newest song's file is deleted, the first call returns null and the next
        // returns the older song.
        new File(newest.getLink()).delete();
        assertNull(storage.getLastSong(Utils.MUSIC));
        assertEquals(older.getID(), storage.getLastSong(Utils.MUSIC).getID());
    }
}
