/*
 * Robolectric checks of video playback: how tapped links in the main page become VideoActivity
 * intents, the online player with timed lyrics and its controls, local playback of a saved MP4
 * with a fall back to online when the file is cut short, the save page's link filter, video ID
 * parsing and the VideoIdsProvider queue. VideoIdsProvider holds static state shared by every
 * test, so setUp clears it. Tests that play a list fill it first and then pass the boolean
 * videoIds extra with an empty videoId. Most activities are opened through open(), which waits
 * until curVideoId is set before the test reads any views.
 */
package com.elsatia.justinbieber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsatia.justinbieber.fragment.SaveFromFragment;
import com.elsatia.justinbieber.utils.Utils;
import com.elsatia.justinbieber.utils.VideoIdsProvider;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Video IDs used throughout; in these tests SORRY has timed lyrics and INTERVIEW has none.
     */
    private static final String SORRY = "Song00000A1", LOVE = "Song00000B2", INTERVIEW = "Song00000C3";

    @Before
    public void setUp() throws Exception {
        Helpers.useStubServer();
        // A null list makes getNextVideoId return null, as videoIdsComeInOrder checks, so no queue
        // carries over from an earlier test.
        VideoIdsProvider.setVideoIds(null);
    }

    /** Taps the first tab's page where the hit test finds url; returns the started intent. */
    private static Intent tapLink(MainActivity main, String url) {
        WebView webView = main.findViewById(R.id.myWebView);
        WebView.HitTestResult result = new WebView.HitTestResult();
        result.setType(WebView.HitTestResult.SRC_ANCHOR_TYPE);
        result.setExtra(url);
        shadowOf(webView).setHitTestResult(result);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap on the anchor whose URL the
        // hit test above reports.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Idles 400 ms so a tap handled after a delay has run; the result is null when the tap
        // loaded the URL in place instead of starting an activity.
        Helpers.idleFor(400);
        return shadowOf(main).getNextStartedActivity();
    }

    private static VideoActivity open(Intent intent) throws InterruptedException {
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // curVideoId is set once the activity has chosen its video, so callers can read it and the
        // player views right away.
        Helpers.waitUntil(() -> ReflectionHelpers.getField(activity, "curVideoId") != null);
        return activity;
    }

    private static Intent videoIntent(String videoId) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("videoId", videoId);
    }

    /**
     * Writes a minimal MP4 into the video cache dir, named like a saved video: a 16-byte ftyp box
     * (size, type and major brand, minor version), then an mdat header declaring mdatSize bytes
     * including its own 8, followed by written zero bytes. With mdatSize 108 and written 100, the
     * 8-byte header plus 100 bytes match the declared size and the file is whole; with 5000 and
     * 100 it is cut short.
     */
    private static File saveVideo(String videoId, int mdatSize, int written) throws IOException {
        File file = new File(Utils.getCacheDir(RuntimeEnvironment.getApplication(), Utils.VIDEO),
                "Sorry---" + videoId + ".mp4");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0);
            out.writeInt(mdatSize);
            out.writeBytes("mdat");
            out.write(new byte[written]);
        }
        return file;
    }

    private static String currentId(VideoActivity activity) {
        return ReflectionHelpers.getField(activity, "curVideoId");
    }

    @Test
    public void tabLinksOpenTheVideoLoadInPlaceOrPlayAll() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        WebView webView = main.findViewById(R.id.myWebView);

        // A plain watch link opens VideoActivity with the ID as the videoId extra.
        Intent video = tapLink(main, "https://m.youtube.com/watch?v=" + SORRY);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(SORRY, video.getStringExtra("videoId"));

        // Playlist links load in the same web view and start no activity; index=1 and playnext are
        // dropped from the loaded URL, while index=12 is kept.
        assertNull(tapLink(main, "https://m.youtube.com/playlist?list=PL1&index=1&playnext=0"));
        assertEquals("https://m.youtube.com/playlist?list=PL1", shadowOf(webView).getLastLoadedUrl());
        assertNull(tapLink(main, "https://m.youtube.com/playlist?list=PL1&index=12&playnext=0"));
        assertEquals("https://m.youtube.com/playlist?list=PL1&index=12", shadowOf(webView).getLastLoadedUrl());

        // The page reports the video links it shows as a JSON array through its android JavaScript
        // interface; a later play-all link then queues those IDs in that order and sets the
        // videoIds flag.
        ReflectionHelpers.callInstanceMethod(shadowOf(webView).getJavascriptInterface("android"), "onVideoLink",
                ReflectionHelpers.ClassParameter.from(String.class,
                        "[\"https://m.youtube.com/watch?v=" + SORRY + "\",\"https://m.youtube.com/watch?v=" + LOVE + "\"]"));
        Intent playAll = tapLink(main, "https://m.youtube.com/watch?v=" + SORRY + "&list=RD1&start_radio=1");
        assertTrue(playAll.getBooleanExtra("videoIds", false));
        assertEquals(SORRY, VideoIdsProvider.getNextVideoId());
        assertEquals(LOVE, VideoIdsProvider.getNextVideoId());
    }

    @Test
    public void videoPlaysOnlineWithItsTimedLyrics() throws Exception {
        // The queue is filled before opening; with an empty videoId and videoIds true, the
        // activity takes its first video, SORRY, from the queue.
        VideoIdsProvider.setVideoIds(new String[]{SORRY, INTERVIEW});
        VideoActivity activity = open(new Intent(videoIntent("")).putExtra("videoIds", true));
        // Lyrics arrive after the video has been chosen, so the test waits until musicLyrics is
        // set.
        Helpers.waitUntil(() -> ReflectionHelpers.getField(activity, "musicLyrics") != null);
        TextView lyrics = activity.findViewById(R.id.lyrics);

        // Worked timing: at 2 s the counter reads 2 and the first line is shown, it is still shown
        // at 3 s, and only by 4 s is the second line shown.
        Helpers.idleFor(2000);
        assertEquals("2", ((TextView) activity.findViewById(R.id.curSecond)).getText().toString());
        assertEquals("First line of the first song", lyrics.getText().toString());
        Helpers.idleFor(1000);
        assertEquals("First line of the first song", lyrics.getText().toString());
        Helpers.idleFor(1000);
        assertEquals("Second line of the first song", lyrics.getText().toString());
        // Online playback shows the online player view and keeps the ExoPlayer view hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.youtube_player_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.exo_video_player).getVisibility());

        // Next moves to INTERVIEW, which has no lyrics, so the lyrics view is hidden and
        // musicLyrics is cleared.
        activity.findViewById(R.id.tube_next).performClick();
        Helpers.waitUntil(() -> lyrics.getVisibility() == View.GONE);
        assertNull(ReflectionHelpers.getField(activity, "musicLyrics"));
    }

    @Test
    public void aVideoWithoutLyricsHidesThem() throws Exception {
        VideoActivity activity = open(videoIntent(INTERVIEW));
        TextView lyrics = activity.findViewById(R.id.lyrics);
        Helpers.waitUntil(() -> lyrics.getVisibility() == View.GONE);
    }

    @Test
    public void controlsActOnThePlayer() throws Exception {
        VideoIdsProvider.setVideoIds(new String[]{SORRY, LOVE});
        VideoActivity activity = open(new Intent(videoIntent("")).putExtra("videoIds", true));
        TextView second = activity.findViewById(R.id.curSecond);
        assertEquals(SORRY, currentId(activity));

        // After 20 s, rewind sets the counter to 10 and fast-forward back to 20, so each button
        // steps 10 s.
        Helpers.idleFor(20000);
        activity.findViewById(R.id.tube_rew).performClick();
        assertEquals("10", second.getText().toString());
        activity.findViewById(R.id.tube_ffwd).performClick();
        assertEquals("20", second.getText().toString());

        // Pause swaps the pause button for play and stops the counter: 5 s later it still reads
        // 20.
        activity.findViewById(R.id.tube_pause).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tube_play).getVisibility());
        Helpers.idleFor(5000);
        assertEquals("20", second.getText().toString());
        activity.findViewById(R.id.tube_play).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tube_pause).getVisibility());

        // Next and prev walk the queue: SORRY to LOVE and back.
        activity.findViewById(R.id.tube_next).performClick();
        assertEquals(LOVE, currentId(activity));
        activity.findViewById(R.id.tube_prev).performClick();
        assertEquals(SORRY, currentId(activity));
    }

    @Test
    public void playAllMovesToTheNextVideoAtTheEnd() throws Exception {
        VideoIdsProvider.setVideoIds(new String[]{SORRY, LOVE});
        VideoActivity activity = open(new Intent(videoIntent("")).putExtra("videoIds", true));
        assertEquals(SORRY, currentId(activity));

        // Idling 240 s plays SORRY to its end, and play-all then moves on to the next queued ID,
        // LOVE.
        Helpers.idleFor(240_000);
        assertEquals(LOVE, currentId(activity));
    }

    @Test
    public void fullscreenShareAndPictureInPicture() throws Exception {
        VideoActivity activity = open(videoIntent(SORRY));
        ImageView fullscreen = activity.findViewById(R.id.bt_fullscreen);

        // Each click toggles between landscape and portrait and swaps the icon to match.
        fullscreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.ic_fullscreen_exit, shadowOf(fullscreen.getDrawable()).getCreatedFromResId());
        fullscreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.drawable.ic_fullscreen, shadowOf(fullscreen.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.tube_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text ends with the app's store details path for its package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.elsatia.justinbieber"));

        // The package manager must report picture-in-picture support before the button is pressed.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        activity.findViewById(R.id.tube_pictureInPicture).performClick();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void aSavedVideoPlaysLocallyAndSharesTheFile() throws Exception {
        // A whole file (108 declared, 8 + 100 written), so VideoActivity plays it locally with
        // ExoPlayer. The activity is built here instead of through open() because the controller
        // is needed later for pause().
        File file = saveVideo(SORRY, 108, 100);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, videoIntent(SORRY)).setup();
        VideoActivity activity = controller.get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.exo_video_player).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.youtube_player_view).getVisibility());

        // Sharing a saved file goes through a chooser. Its wrapped intent carries type video/mp4
        // and a content URI from the app's file provider, built from the video path and the file's
        // name.
        activity.findViewById(R.id.exo_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        assertEquals(Uri.parse("content://com.elsatia.justinbieber.provider/video/" + file.getName()),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        SimpleExoPlayer player = ReflectionHelpers.getField(activity, "simpleExoPlayer");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        activity.findViewById(R.id.exo_pictureInPicture).performClick();
        // Pausing the activity right after entering picture-in-picture must leave ExoPlayer
        // playing.
        controller.pause();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aTruncatedVideoFilePlaysOnlineInstead() throws Exception {
        // mdat declares 5000 bytes but only 108 follow, header included, so the file is cut short.
        // Playback falls back to the online player from second 0 and a toast says so.
        saveVideo(SORRY, 5000, 100);
        VideoActivity activity = open(videoIntent(SORRY));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.youtube_player_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.exo_video_player).getVisibility());
        assertEquals(SORRY, currentId(activity));
        assertEquals("0", ((TextView) activity.findViewById(R.id.curSecond)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Playing from online"));
    }

    @Test
    public void saveFromPageLoadsOnlyItsOwnLinks() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        SaveFromFragment fragment = new SaveFromFragment();
        // Adding the fragment over the content view creates its web view and client and loads its
        // start page.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        WebView webView = fragment.getView().findViewById(R.id.myWebView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertEquals("https://mp3pro.xyz/8EJ3zbKTWQ8", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("android"));
        // The client lets the save site's own pages load (false). For .mp3 links it returns true
        // and shows the URL in a toast with a leading space. For any other host it returns true,
        // so the view does not load the page.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://en.savefrom.net/1"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://cdn.example/song.mp3"));
        assertEquals(" https://cdn.example/song.mp3", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
    }

    @Test
    public void youTubeIdsFromLinks() {
        // Watch links give the ID when they carry only a time, or a list together with an index; a
        // list without an index, or a radio start, gives playAll.
        assertEquals(SORRY, Utils.getYouTubeId("https://m.youtube.com/watch?v=" + SORRY + "&t=5"));
        assertEquals(SORRY, Utils.getYouTubeId("https://m.youtube.com/watch?v=" + SORRY + "&list=PL1&index=2"));
        assertEquals("playAll", Utils.getYouTubeId("https://m.youtube.com/watch?v=" + SORRY + "&list=PL1"));
        assertEquals("playAll", Utils.getYouTubeId("https://m.youtube.com/watch?v=" + SORRY + "&start_radio=1"));
        // Thumbnail paths under vi_webp and vi give the ID, user and playlist pages come back
        // unchanged, and other pages, the two-character string and null all give null.
        assertEquals(SORRY, Utils.getYouTubeId("https://i.ytimg.com/vi_webp/" + SORRY + "/default.webp"));
        assertEquals(SORRY, Utils.getYouTubeId("https://i.ytimg.com/vi/" + SORRY + "/hqdefault.jpg"));
        assertEquals("https://m.youtube.com/user/a", Utils.getYouTubeId("https://m.youtube.com/user/a"));
        assertEquals("https://m.youtube.com/playlist?list=PL1", Utils.getYouTubeId("https://m.youtube.com/playlist?list=PL1"));
        assertNull(Utils.getYouTubeId("https://m.youtube.com/feed/trending"));
        assertNull(Utils.getYouTubeId("ab"));
        assertNull(Utils.getYouTubeId(null));
    }

    @Test
    public void timedLyricsShowAtTheirWholeSecond() throws Exception {
        // INTERVIEW has no lyrics, so once its view is hidden, only the calls below set the text
        // shown.
        VideoActivity activity = open(videoIntent(INTERVIEW));
        TextView lyrics = activity.findViewById(R.id.lyrics);
        Helpers.waitUntil(() -> lyrics.getVisibility() == View.GONE);
        // Three caption entries: a at 500 ms, an empty line at 1500 ms and b at 1,500,000 ms.
        // Entries are matched by whole second: 500 ms falls in second 0, so 0 shows a; second 1
        // holds only the empty line, which leaves a in place; 1,500,000 ms is second 1500, which
        // shows b.
        String js = "[{\"tStartMs\":500,\"dDurationMs\":900,\"segs\":[{\"utf8\":\"a\"}]},"
                + "{\"tStartMs\":1500,\"dDurationMs\":900,\"segs\":[{\"utf8\":\"\"}]},"
                + "{\"tStartMs\":1500000,\"dDurationMs\":900,\"segs\":[{\"utf8\":\"b\"}]}]";

        activity.parseLyrics(js, 0, 0, false);
        assertEquals("a", lyrics.getText().toString());
        activity.parseLyrics(js, 1, 0, false);
        assertEquals("a", lyrics.getText().toString());
        activity.parseLyrics(js, 1500, 0, false);
        assertEquals("b", lyrics.getText().toString());
        // With the last flag true, second 7, where no entry starts, shows a again. A JSON object
        // in place of an array changes nothing.
        activity.parseLyrics(js, 7, 0, true);
        assertEquals("a", lyrics.getText().toString());
        activity.parseLyrics("{\"tStartMs\":0}", 0, 0, true);
        assertEquals("a", lyrics.getText().toString());
    }

    @Test
    public void videoIdsComeInOrder() {
        // With no list set, the next ID is null. Next walks forward and wraps from c to a; prev
        // then steps back from a to c and b. Setting the list again resets the position, so prev
        // first gives the last ID and next then gives the first.
        assertNull(VideoIdsProvider.getNextVideoId());
        VideoIdsProvider.setVideoIds(new String[]{"a", "b", "c"});
        assertEquals("a", VideoIdsProvider.getNextVideoId());
        assertEquals("b", VideoIdsProvider.getNextVideoId());
        assertEquals("c", VideoIdsProvider.getNextVideoId());
        assertEquals("a", VideoIdsProvider.getNextVideoId());
        assertEquals("c", VideoIdsProvider.getPrevVideoId());
        assertEquals("b", VideoIdsProvider.getPrevVideoId());
        VideoIdsProvider.setVideoIds(new String[]{"a", "b", "c"});
        assertEquals("c", VideoIdsProvider.getPrevVideoId());
        assertEquals("a", VideoIdsProvider.getNextVideoId());
    }
}
