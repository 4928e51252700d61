/*
 * Drives the favourites feature end to end on Robolectric: the video menu on a channel tab, the
 * playlist tab, the list adapter and the storage table underneath them, with the backend at the
 * stub server. Each test opens its own PlaylistStorageManager on the test application and checks
 * results through it, so the assertions read what the UI actually wrote. Helpers.waitUntil waits
 * for background work, and Helpers.idleFor runs timed work by advancing the main looper's clock.
 */
package com.elsatia.justinbieber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elsatia.justinbieber.fragment.PlaylistAdapter;
import com.elsatia.justinbieber.fragment.PlaylistFragment;
import com.elsatia.justinbieber.fragment.Tab1Fragment;
import com.elsatia.justinbieber.storage.PlaylistStorageManager;
import com.elsatia.justinbieber.utils.VideoIdsProvider;
import com.elsatia.justinbieber.utils.VideoInfo;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Application app;
    private PlaylistStorageManager storage;

    @Before
    public void setUp() throws Exception {
        Helpers.useStubServer();
        app = RuntimeEnvironment.getApplication();
        storage = new PlaylistStorageManager(app).open();
    }

    private static VideoInfo video(String id, String name, String views) {
        // Fills every field that the playlist header and rows read. The views value is kept as
        // given, including null or the text "null".
        VideoInfo video = new VideoInfo(name, "about " + name, "2020-01-01", "thumb-" + id);
        video.setVideoId(id);
        video.setChannelTitle("Channel " + id);
        video.setViewsCount(views);
        return video;
    }

    private static TextView sheetItem(Fragment tab, int id) {
        // The menu is a dialog fragment tagged ActionBottomDialog in the tab's child fragment
        // manager, so its items live in the dialog's window, not in the activity's.
        return ((DialogFragment) tab.getChildFragmentManager().findFragmentByTag("ActionBottomDialog"))
                .getDialog().findViewById(id);
    }

    private static TextView openMenu(MainActivity main, Fragment tab, String videoId) {
        WebView webView = main.findViewById(R.id.myWebView);
        // Calls the web view's JavaScript bridge the way page script would, with a watch address;
        // the video id that storage later holds comes from this address.
        ReflectionHelpers.callInstanceMethod(shadowOf(webView).getJavascriptInterface("android"), "onVideoMenu",
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(String.class, "https://m.youtube.com/watch?v=" + videoId));
        // The sheet is shown through a fragment transaction, which commits only when the main
        // looper runs.
        Helpers.idleFor(100);
        // action_2 is the add or remove item, and its label shows whether the video is already
        // stored.
        return sheetItem(tab, R.id.action_2);
    }

    @Test
    public void videoMenuSharesAddsAndRemoves() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Fragment tab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof Tab1Fragment).findFirst().get();

        openMenu(main, tab, "Song00000B2");
        sheetItem(tab, R.id.action_1).performClick();
        // The share item starts a chooser, and the actual ACTION_SEND intent sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.elsatia.justinbieber"));

        TextView favorite = openMenu(main, tab, "Song00000B2");
        assertEquals(main.getString(R.string.action_add_playlist), favorite.getText().toString());
        favorite.performClick();
        // Adding fetches the video's details off the main thread, so the row appears only after
        // the looper runs the posted result. The name, channel, views and date asserted below come
        // from the stub server, not from the menu.
        Helpers.waitUntil(() -> storage.getSingleVideo("Song00000B2") != null);
        VideoInfo stored = storage.getSingleVideo("Song00000B2");
        assertEquals("Justin Bieber - Love Yourself ft. Ed Sheeran (Live)", stored.getSongName());
        assertEquals("Justin Bieber", stored.getChannelTitle());
        assertEquals("300", stored.getViewsCount());
        assertEquals("2016-02-14", stored.getDate());

        // After adding, a snackbar offers to play the song, and its action starts a player with
        // the id as an extra.
        TextView play = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(main.getString(R.string.play), play.getText().toString());
        play.performClick();
        assertEquals("Song00000B2", shadowOf(main).getNextStartedActivity().getStringExtra("videoId"));

        favorite = openMenu(main, tab, "Song00000B2");
        assertEquals(main.getString(R.string.action_remove_playlist), favorite.getText().toString());
        // Removal takes effect at once, which is why no wait comes before the null check.
        favorite.performClick();
        assertNull(storage.getSingleVideo("Song00000B2"));
    }

    @Test
    public void playlistTabListsPlaysAndSwipesAway() throws Exception {
        // Inserted in the order A, B, C. The tab lists the newest row first, so C heads the list
        // and names the header.
        storage.insert(video("Vid0000000A", "Older", "1200"));
        storage.insert(video("Vid0000000B", "Unknown views", "null"));
        storage.insert(video("Vid0000000C", "Newest", "300"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5);
        // Switching pages creates the playlist fragment, whose load posts its result back to the
        // main looper.
        Helpers.idleFor(1000);
        View page = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlaylistFragment).findFirst().get().getView();
        RecyclerView list = page.findViewById(R.id.playlist_rv);

        assertEquals("Channel Vid0000000C", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        // The header shows three rows and 1200 + 300 = 1500 views, because the row whose views
        // read "null" adds nothing.
        assertEquals("3 Songs", ((TextView) page.findViewById(R.id.tv_songs)).getText().toString());
        assertEquals("1500 Views", ((TextView) page.findViewById(R.id.tv_subs)).getText().toString());
        assertEquals("Newest", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        list.getChildAt(0).findViewById(R.id.container).performClick();
        // Tapping a row's container opens the player for that row's id.
        assertEquals("Vid0000000C", shadowOf(main).getNextStartedActivity().getStringExtra("videoId"));
        page.findViewById(R.id.play_all).performClick();
        // Play all sends only a flag; the ids wait in VideoIdsProvider, newest first.
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("videoIds", false));
        assertEquals("Vid0000000C", VideoIdsProvider.getNextVideoId());

        // ItemTouchHelper attaches itself as the list's first item decoration, and its private
        // mCallback field holds the swipe callback the fragment installed.
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(list.getItemDecorationAt(0), "mCallback");
        ((ItemTouchHelper.SimpleCallback) swipe).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // The row leaves the adapter at once while storage still holds it.
        assertEquals(2, list.getAdapter().getItemCount());
        Helpers.idleFor(100);
        // Undo puts the row back, and the stored row was never dropped.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Helpers.idleFor(1000);
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(storage.getSingleVideo("Vid0000000C"));

        ((ItemTouchHelper.SimpleCallback) swipe).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Right after a swipe without undo, the stored row is still there.
        assertNotNull(storage.getSingleVideo("Vid0000000C"));
        Helpers.idleFor(5000);
        // The delete is held back, and after five seconds of looper time it has happened.
        assertNull(storage.getSingleVideo("Vid0000000C"));
    }

    @Test
    public void anEmptyPlaylistHidesTheHeader() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5);
        Helpers.idleFor(1000);
        // With no stored rows, the header is removed entirely, not just left empty.
        assertEquals(View.GONE, main.findViewById(R.id.header_container).getVisibility());
    }

    @Test
    public void adapterFiltersByNameAndTogglesFavorites() throws Exception {
        List<VideoInfo> videos = new ArrayList<>(Arrays.asList(video("Vid0000000A", "Sorry", null),
                video("Vid0000000B", "Love Yourself", null)));
        PlaylistAdapter adapter = new PlaylistAdapter(app, videos);
        adapter.setEnableFavorite(true, storage);

        // performFiltering alone only computes results. The adapter's list changes only when those
        // results are published, so the count is still 2.
        ReflectionHelpers.callInstanceMethod(adapter.getFilter(), "performFiltering",
                ReflectionHelpers.ClassParameter.from(CharSequence.class, "LOVE"));
        assertEquals(2, adapter.getItemCount());
        // filter() works on a worker thread and publishes on the main looper. Matching ignores
        // case, so LOVE finds one title.
        adapter.getFilter().filter("LOVE");
        Helpers.waitUntil(() -> adapter.getItemCount() == 1);
        assertEquals("Love Yourself", adapter.getData().get(0).getSongName());
        // An empty query brings back the full list.
        adapter.getFilter().filter("");
        Helpers.waitUntil(() -> adapter.getItemCount() == 2);

        // The holder is built and bound by hand, outside any RecyclerView. Position 0 is the first
        // video, which is not yet stored.
        PlaylistAdapter.PlaylistViewHolder holder = adapter.createViewHolder(new FrameLayout(app), 0);
        adapter.bindViewHolder(holder, 0);
        ImageView favorite = holder.itemView.findViewById(R.id.tv_favorite);
        assertEquals(View.VISIBLE, favorite.getVisibility());
        // The outlined heart marks an unsaved row. A click saves the row at once and swaps in the
        // filled pink heart, and a second click deletes it.
        assertEquals(R.drawable.ic_favorite_border_white_24dp, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        favorite.performClick();
        assertNotNull(storage.getSingleVideo("Vid0000000A"));
        assertEquals(R.drawable.ic_favorite_pink_24dp, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        favorite.performClick();
        assertNull(storage.getSingleVideo("Vid0000000A"));
    }

    @Test
    public void playlistTableRules() {
        // The quotes and apostrophes in the id and name must come back unchanged from the table.
        VideoInfo video = video("It's_1", "O'Brien \"live\"", "5");
        assertTrue(storage.insert(video) > 0);
        // Insert returns the new row id, -2 for an id already stored, and -1 when the name is
        // null.
        assertEquals(-2, storage.insert(video));
        assertEquals("O'Brien \"live\"", storage.getSingleVideo("It's_1").getSongName());
        // Lookup ignores case and treats a % in the id as matching the rest, while a bare prefix
        // finds nothing.
        assertEquals("O'Brien \"live\"", storage.getSingleVideo("IT'S_1").getSongName());
        assertNotNull(storage.getSingleVideo("It's%"));
        assertNull(storage.getSingleVideo("It's"));
        assertEquals(-1, storage.insert(video("Nameless", null, "1")));
        // Delete also ignores case, so the lowercase id removes the row.
        storage.delete("it's_1");
        assertEquals(0, storage.getCount());
    }
}
