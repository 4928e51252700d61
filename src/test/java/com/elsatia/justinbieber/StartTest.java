/*
 * Robolectric checks of the main screen: its tabs and first page, the menu entry that opens the
 * music player, back handling inside the web view, and reloading after a failed page load. Each
 * test builds a fresh MainActivity and reads results from the WebView shadow, which records the
 * last loaded URL and the number of goBack calls.
 */
package com.elsatia.justinbieber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elsatia.justinbieber.music.MusicPlayer;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityShowsTheTabsAndLoadsTheFirstChannelPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idles 1 s so queued start-up work can run before the tabs and the loaded URL are read.
        Helpers.idleFor(1000);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Six tabs: index 0 carries tab1Name and index 5, the last, carries the playlist label.
        assertEquals(6, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab1Name), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.playlist), tabs.getTabAt(5).getText());
        WebView webView = activity.findViewById(R.id.myWebView);
        // The first page shown is the first URL of the current channel list.
        assertEquals(WebApplication.getCurrentChannel().get(0), shadowOf(webView).getLastLoadedUrl());

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(activity.getString(R.string.sectionName2), menu.getItem(0).getTitle());
        // Selecting the first menu item, titled sectionName2, must start MusicPlayer rather than
        // act in place.
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(MusicPlayer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backGoesBackInTheShownTabFirst() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.myWebView);
        // While the view has history, back must call goBack once and leave the activity open; only
        // once the view cannot go back does back finish it.
        shadowOf(webView).setCanGoBack(true);

        activity.onBackPressed();

        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(!activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageThatFailedToLoadIsLoadedAgainOnRefresh() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.myWebView);
        String page = WebApplication.getCurrentChannel().get(0);

        // Reports a host-lookup failure for the first page; the client then shows about:blank, so
        // a refresh must reload the failed URL rather than the blank page now shown.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
        // The refresh listener is read from the layout's private mListener field and called
        // directly, standing for a swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }
}
