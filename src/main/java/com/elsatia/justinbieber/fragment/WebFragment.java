/*
 * Hosts a WebView that loads the link from onLoadLink, restyles and trims the page with injected
 * JavaScript, and turns taps on its links into either in-view navigation or a VideoActivity
 * launch. Page callbacks from MyWebViewClient and MyWebChromeClient drive actionStartFinish and
 * removeUnwanted, which show or hide the WebView and progress bar and start waitAndInject, a
 * repeating 700 ms timer that re-injects menu and link-scraping scripts for about 14 seconds.
 * Injected scripts call back through MyJavaScriptInterface, registered as "android", to report
 * video links, reaching the end of the page and menu taps, and menu taps open
 * SongBottomDialogFragment for share or playlist actions backed by PlaylistStorageManager. Banner
 * and interstitial ads are requested when the view is created, and a video launch is held back
 * until a shown interstitial closes. Subclasses can override onLoadLink, getOtherScript,
 * removeVideoSpinner and getVideoLinksScript to change the start page and the injected scripts.
 */
package com.elsatia.justinbieber.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elsatia.justinbieber.MainActivity;
import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.VideoActivity;
import com.elsatia.justinbieber.WebApplication;
import com.elsatia.justinbieber.storage.PlaylistStorageManager;
import com.elsatia.justinbieber.utils.Console;
import com.elsatia.justinbieber.utils.Utils;
import com.elsatia.justinbieber.utils.VideoIdsProvider;
import com.elsatia.justinbieber.utils.VideoInfo;
import com.elsatia.justinbieber.utils.YouTubeEndpoint;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own touch listener, so every touch on the WebView goes to gestureDetector first, and
 * as the item listener of the bottom sheet it opens.
 */
public class WebFragment extends Fragment implements View.OnTouchListener, SongBottomDialogFragment.ItemClickListener {

  private View fragmentRoot;
  private View progressBar;
  private WebView mWebView;
  private SwipeRefreshLayout swipeLayout;
  private Activity act;
  /**
   * Both colour values are spliced verbatim into single-quoted JavaScript strings, so they must
   * stay valid CSS and contain no single quote.
   */
  private String textColor = "white";
  private String background = "black";
  private InterstitialAd mInterstitialAd;
  private AdView mAdView;
  /**
   * Cleared just before a tapped video is opened and set again in onResume.
   */
  private boolean onCanNavigate = true;
  /**
   * Intent parked by openVideoActivity while an interstitial is showing; onAdClosed starts it and
   * sets it back to null.
   */
  private Intent adToGoIntent = null;
  /**
   * JSON array text of links last reported by the page through onVideoLink; stays null until the
   * first report and is parsed only when a "playAll" tap arrives.
   */
  private String videoLinks;
  private PlaylistStorageManager storageManager;
  private GestureDetector gestureDetector;
  /**
   * Counter in ms for the current injection run; the run ends once it reaches 14000, and a new
   * request during a run resets it to 700, which stretches the run.
   */
  private long injectCurrentMillis = 0;
  /**
   * Non-null only while an injection run is scheduled, so it also serves as the flag that keeps a
   * second run from starting.
   */
  private Handler injectHandler;
  /**
   * Link of the last page that failed to load; onRefresh consumes it and sets it back to null.
   */
  private String failedUrl;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.web_fragment, container, false);
  }

  /**
   * Order matters here: the JavaScript interface is registered before loadUrl so scripts on the
   * first page can already reach "android", and the WebView is hidden before its first load so the
   * unstyled page is not seen.
   */
  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    act = getActivity();
    // The cast throws if the host activity is not a MainActivity.
    navAct = (MainActivity) getActivity();
    storageManager = new PlaylistStorageManager(act);
    // Opened here and closed in onDestroyView.
    storageManager.open();
    mAdView = view.findViewById(R.id.adView);
    MobileAds.initialize(act, getResources().getString(R.string.ad_app_id));
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdView.loadAd(adRequest);
    mInterstitialAd = new InterstitialAd(act);
    mInterstitialAd
        .setAdUnitId(getResources().getString(R.string.ad_interstitial_unit_id));
    mInterstitialAd.loadAd(new AdRequest.Builder().build());
    // Must run after both ad objects above exist, since it attaches listeners to each of them.
    setAdListener();
    fragmentRoot = view.findViewById(R.id.fragment_root);
    progressBar = view.findViewById(R.id.progressBar);
    swipeLayout = view.findViewById(R.id.swipeToRefresh);
    swipeLayout.setOnRefreshListener(() -> onRefresh(swipeLayout));
    mWebView = view.findViewById(R.id.myWebView);
    setViewVisibility(false);
    final WebSettings webSettings = mWebView.getSettings();
    mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webSettings.setDomStorageEnabled(true);
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    webSettings.setUseWideViewPort(true);
    webSettings.setSaveFormData(true);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.setWebViewClient(new MyWebViewClient());
    mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "android");
    mWebView.setWebChromeClient(new MyWebChromeClient());
    // Shows the loading state and queues the first script batch even before the first page has
    // started.
    actionStartFinish(true);
    mWebView.loadUrl(onLoadLink());
    mWebView.setOnTouchListener(this);
    // Only a single tap up returns true, and onTouch passes that back, so the WebView does not
    // receive that up event and the tap is acted on by onClickVideo; every other gesture returns
    // false and reaches the WebView as usual.
    gestureDetector = new GestureDetector(act,
        new GestureDetector.OnGestureListener() {

          @Override
          public boolean onDown(MotionEvent e) {
            return false;
          }

          @Override
          public void onShowPress(MotionEvent e) {

          }

          @Override
          public boolean onSingleTapUp(MotionEvent e) {
            onClickVideo();
            return true;
          }

          @Override
          public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
          }

          @Override
          public void onLongPress(MotionEvent e) {

          }

          @Override
          public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
          }
        });
  }

  /**
   * Called from the page bridge with the href of the touched item; the value from
   * Utils.getYouTubeId goes to the sheet together with the storage manager, and the chosen action
   * comes back through onActionItemClick.
   */
  private void showBottomSheet(String url) {
    String videoId = Utils.getYouTubeId(url);
    SongBottomDialogFragment actionBottomDialogFragment = SongBottomDialogFragment.newInstance();
    actionBottomDialogFragment.setSongAction(videoId, storageManager, this);
    actionBottomDialogFragment.show(getChildFragmentManager(), "ActionBottomDialog");
  }

  /**
   * Ignores a null or empty id. action_1 shares a plain-text message built from the artist name
   * and a store link for this app's package, not the video itself; action_2 toggles the video in
   * the playlist, deleting an entry that getSingleVideo finds and otherwise fetching and inserting
   * it through addPlaylist.
   */
  @Override
  public void onActionItemClick(int action, String videoId) {
    if (videoId != null && videoId.length() != 0) {
      switch (action) {
        case R.id.action_1:
          // Share
          String msg =
              "Check out " + getResources().getString(R.string.artistName) + "!\n\n\n" +
                  " https://play.google.com/store/apps/details?id=" + Utils
                  .getAppPackageName(act);
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
          shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(Intent.createChooser(shareIntent, "Share Video!"));
          break;
        case R.id.action_2:
          // Remove the song from the playlist, or add it if it is not there yet
          if (storageManager.getSingleVideo(videoId) != null) {
            storageManager.delete(videoId);
          } else {
            addPlaylist(videoId);
          }
          break;
      }
    }
  }

  /**
   * Sends page start and finish to actionStartFinish and keeps every link inside this WebView,
   * since shouldOverrideUrlLoading returns false for all of them.
   */
  private class MyWebViewClient extends WebViewClient
  {

    /**
     * Replaces the failed page with a local HTML page. A null base URL means the page has no
     * origin of its own. Recovery is by swipe to refresh or the retry button, which load the
     * failed link again.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      if (mWebView != null) {
        // Stored before the blank load so onRefresh still has the link to restore once the error
        // page replaces it.
        failedUrl = failingUrl;
        mWebView.loadUrl("about:blank");
        // The button handler calls android.onRetry, which reaches MyJavaScriptInterface.onRetry
        // and from there onRefresh.
        String errorPage = "" +
            "<html>\n" +
            "<head> <script>\n" +
            "        function retryPage() {\n" +
            "            alert('goodddd');\n" +
            "        android.onRetry('');\n" +
            "        }\n" +
            "</script>\n" +
            "</script><div style=\"margin-top: 27%; margin-left: 2%;\"> \n" +
            "\n" +
            "  <h1 style=\"margin-left: 8%; font-size: 20px;\">Check Network</h1> \n" +
            "  <p>Make sure Wi-fi or cellular data is turned on.</p> \n" +
            "<input type=\"button\" value=\"Swipe to refresh\" onClick=\"retryPage()\" style=\"margin-left: 10%; background-color: #000000; color: white\"/>  </div>  </body>\n" +
            "  </html>";
        mWebView.loadDataWithBaseURL(null, errorPage, "text/html", "UTF-8", null);
        mWebView.invalidate();
      }
      super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Each start hides the WebView and shows the progress bar again, and onPageFinished reverses
     * that; both also re-run removeUnwanted through actionStartFinish.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      actionStartFinish(true);
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      actionStartFinish(false);
      super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return false;
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    return gestureDetector.onTouchEvent(event);
  }

  /**
   * With isStart true the progress bar shows, progress is 0, the WebView hides at once and the
   * script is injected with isFinish false; with false the bar is gone, progress is 100, the
   * WebView shows after the delay in setViewVisibility, and isFinish is true.
   */
  private void actionStartFinish(boolean isStart) {
    removeUnwanted(mWebView, !isStart);
    progressBar.setVisibility(isStart ? View.VISIBLE : View.GONE);
    setProgress(!isStart ? 100 : 0);
    setViewVisibility(!isStart);
  }

  /**
   * Hiding is immediate but showing waits 630 ms and also ends the swipe refresh animation. Posted
   * shows are never cancelled, so a hide made within those 630 ms is followed by the delayed show.
   */
  private void setViewVisibility(boolean isViewVisible) {
    if (isViewVisible) {
      new Handler().postDelayed(() -> {
        swipeLayout.setRefreshing(false);
        mWebView.setVisibility(View.VISIBLE);
      }, 630);
    } else {
      mWebView.setVisibility(View.GONE);
    }
  }

  /**
   * Reads the hit test 300 ms after the tap; its extra is the link under the finger or null. A
   * value equal to "playAll" plays every link in videoLinks, a value without "youtube.com" opens
   * VideoActivity for that id, and a value containing "youtube.com" is loaded in the WebView after
   * checkPlayNextOrIndex. A null value does nothing, and any exception, including bad JSON, is
   * only logged.
   */
  private void onClickVideo() {
    new Handler().postDelayed(() -> {
      try {
        HitTestResult result = mWebView.getHitTestResult();
        String url = result != null ? result.getExtra() : null;
        String videoId = Utils.getYouTubeId(url);
        if (videoId != null && !isLink(videoId)) {
          if (videoId.equals("playAll")) {
            if (videoLinks != null) {
              JSONArray array = new JSONArray(videoLinks);
              playAll(array);
            }
          } else {
            onCanNavigate = false;
            openVideoActivity(url, videoId);
          }
        } else if (videoId != null && isLink(videoId)) {
          actionStartFinish(true);
          setViewVisibility(false);
          mWebView.loadUrl(checkPlayNextOrIndex(url));
        }
      } catch (Exception e) {
        Console.log(e);
      }
    }, 300);
  }

  /**
   * When an interstitial is ready the intent is parked in adToGoIntent and started from
   * onAdClosed; otherwise it starts at once. The "videoIds" key carries a null list here but the
   * boolean true in playAll.
   */
  private void openVideoActivity(String url, String videoId) {
    Intent intent = new Intent(act, VideoActivity.class);
    intent.putExtra("url", url);
    intent.putExtra("videoId", videoId);
    intent.putStringArrayListExtra("videoIds", null);

    if (mInterstitialAd.isLoaded()) {
      adToGoIntent = intent;
      mInterstitialAd.show();
    } else {
      startActivity(intent);
    }
  }

  /**
   * The id array has the same length as the JSON array, and a link whose id comes back null leaves
   * its slot null instead of shifting later ids: for two links where only the second yields an id,
   * the array is [null, id]. The ids travel through VideoIdsProvider, while the intent holds only
   * empty url and videoId plus videoIds=true; an empty JSON array starts nothing.
   */
  private void playAll(JSONArray array) throws JSONException {
    String[] videoIds = new String[array.length()];
    for (int i = 0; i < array.length(); i++) {
      String link = array.getString(i);
      String id = Utils.getYouTubeId(link);
      if (id != null) {
        videoIds[i] = id;
      }
    }

    if (videoIds.length > 0) {
      VideoIdsProvider.setVideoIds(videoIds);
      Intent intent = new Intent(act, VideoActivity.class);
      intent.putExtra("url", "");
      intent.putExtra("videoId", "");
      intent.putExtra("videoIds", true);
      startActivity(intent);
    }
  }

  /**
   * Fragment without a javascript: prefix, spliced into the first-run block of removeUnwanted. The
   * R.string.channelImage text sits inside a single-quoted CSS url inside a double-quoted
   * JavaScript string, so it must contain neither quote character.
   */
  private String getImagesScript() {
    return "" +
        "   var playlistheader = document.getElementsByClassName('playlist-header');" +
        "   if (playlistheader != null && playlistheader[0] != null) {" +
        "      playlistheader[0].style.background = '" + background + "';" +
        "      playlistheader[0].style.backgroundImage = \"url('" + string(
        R.string.channelImage) + "')\";" +
        "   }";
  }

  /**
   * Defines clickVideoMenu, which climbs five parents from the touched element, one more when the
   * stringified node includes compact-media-item-metadata, takes the href of the first
   * compact-media-item-image inside and sends the touch position and that href to
   * android.onVideoMenu. The rest recolours menu icons with textColor, swaps each ytm-menu for a
   * deep clone, which drops listeners attached with addEventListener, and registers a capturing
   * touchstart listener. It is injected on the first run and on every waitAndInject tick.
   */
  private String getVideoMenuScript() {
    return "" +
        "function clickVideoMenu(event) {" +
        "  var touch = event.touches[0];" +
        "  var elem = event.target || event.srcElement;" +
        "  var videoMenu = elem.parentElement.parentElement.parentElement.parentElement.parentElement;" +
        "  if (JSON.stringify(videoMenu).includes('compact-media-item-metadata')) {" +
        "      videoMenu = videoMenu.parentElement;" +
        "  }" +
        "  var vidUrl;" +
        "  var vidItem = videoMenu.getElementsByClassName('compact-media-item-image');" +
        "  if (vidItem != null && vidItem[0] != null) {" +
        "      vidUrl = vidItem[0].href;" +
        "  }" +
        "  android.onVideoMenu(touch.pageX, touch.pageY, vidUrl);" +
        "}" +
        "var vidMenu = document.getElementsByClassName('compact-media-item-menu');" +
        "if (vidMenu != null) {" +
        "   for (var i = 0; i < vidMenu.length; i++) {" +
        "        vidMenu[i].style.color = '" + textColor + "';" +
        "   }" +
        "}" +
        "var menu = document.getElementsByTagName('ytm-menu');" +
        "if (menu != null) {" +
        "   for (var i = 0; i < menu.length; i++) {" +
        "       var new_element = menu[i].cloneNode(true);" +
        "       menu[i].parentNode.replaceChild(new_element, menu[i]);" +
        "       menu[i].addEventListener('touchstart', clickVideoMenu, true);" +
        "   }" +
        "}";
  }

  /**
   * Exposed to page scripts as "android"; only methods marked with JavascriptInterface can be
   * called, and they run on a WebView background thread, so onRetry and onScrollEnd move their
   * work onto the UI thread.
   */
  class MyJavaScriptInterface {

    @JavascriptInterface
    public void onClick(String html) {

    }

    @JavascriptInterface
    public void onScroll(int x, int y) {

    }

    @JavascriptInterface
    public void onVideoMenu(int x, int y, String url) {
      showBottomSheet(url);
    }

    @JavascriptInterface
    public void onSavePlayList(String btnHtml) {
      new Handler().post(() -> {

      });
    }

    @JavascriptInterface
    public void onRetry(String btnHtml) {
      // Passing null is harmless because onRefresh ignores its view argument; failedUrl, set in
      // onReceivedError, decides what gets loaded.
      act.runOnUiThread(() -> onRefresh(null));
    }

    @JavascriptInterface
    public void onVideoLink(String link) {
      // Replaces the previous list on every report; the JSON is parsed later, only in
      // onClickVideo.
      videoLinks = link;
    }

    @JavascriptInterface
    public void onScrollEnd(int scrollPx, int scrollY) {
      // Triggered by the listener from getScrollToEndEventScript near the bottom of the page;
      // restarts or stretches the injection run and clicks the first nextcontinuation-button
      // element on the page.
      act.runOnUiThread(() -> {
        waitAndInject();
        String script =
            "javascript:" +
                "   var conBtn = document.getElementsByClassName('nextcontinuation-button');" +
                "   if (conBtn != null && conBtn[0] != null) {" +
                "       conBtn[0].click();" +
                "   }";
        mWebView.evaluateJavascript(script, null);
      });
    }
  }

  /**
   * Each progress step re-runs removeUnwanted with isFinish false, so styling is applied while the
   * page streams in; the WebView is shown once progress passes 90 and hidden below that.
   */
  private class MyWebChromeClient extends WebChromeClient
  {

    @Override
    public void onProgressChanged(WebView view, int progress) {
      removeUnwanted(view, false);
      setProgress(progress);
      setViewVisibility(progress > 90);
    }
  }

  /**
   * Builds one script that hides page chrome found by tag and class name, recolours the body and
   * every div with textColor and background, and paints simple-card-endpoint elements by position
   * from a fixed colour list. The script is always sent to mWebView.
   */
  void removeUnwanted(WebView view, boolean isFinish) {
    String javascript = "" +
        "   var fab = document.getElementsByClassName('playlist-play-all-button center');" +
        "   var select = document.getElementsByTagName('ytm-select');" +
        "   var body = document.getElementsByTagName('body');" +
        "   var scbrrtabs = document.getElementsByClassName('scbrr-tabs cbox');" +
        "   var simplecard = document.getElementsByClassName('simple-card-endpoint');" +
        "   var calltoaction = document.getElementsByClassName('call-to-action-button-label');" +
        "   var pivotbar = document.getElementsByTagName('ytm-pivot-bar-renderer');" +
        "   var topbar = document.getElementsByTagName('ytm-mobile-topbar-renderer');" +
        "   var tabbed = document.getElementsByTagName('ytm-c4-tabbed-header-renderer');" +
        "   var comchannel = document.getElementsByTagName('ytm-compact-channel-renderer');" +
        "   var watchcardrich = document.getElementsByTagName('ytm-watch-card-rich-header-renderer');" +
        "   var conBtn = document.getElementsByClassName('nextcontinuation-button');" +

        "   if (fab != null && fab[0] != null) {" +
        "        fab[0].style.background = '#272527';" +
        "   }" +

        "   if (topbar != null && topbar[0] != null) {" +
        "        topbar[0].style.background = '" + background + "';" +
        "        topbar[0].style.display = 'none';" +
        "   }" +

        "   if (body != null && body[0] != null) {" +
        "        body[0].style.color = '" + textColor + "';" +
        "        body[0].style.background = '" + background + "';" +
        "   }" +

        "   if (pivotbar != null && pivotbar[0] != null) {" +
        "        pivotbar[0].style.display = 'none';" +
        "   }" +

        "   if (calltoaction != null && calltoaction[0] != null) {" +
        "        calltoaction[0].style.display = 'none';" +
        "   }" +

        "   if (comchannel != null && comchannel[0] != null) {" +
        "        comchannel[0].style.display = 'none';" +
        "   }" +

        "   if (watchcardrich != null && watchcardrich[0] != null) {" +
        "        watchcardrich[0].style.display = 'none';" +
        "   }" +

        "   if (tabbed != null && tabbed[0] != null) {" +
        "        tabbed[0].style.display = 'none';" +
        "   }" +

        "   if (scbrrtabs != null && scbrrtabs[0] != null) {" +
        "        scbrrtabs[0].style.display = 'none';" +
        "   }" +

        "   if (conBtn != null && conBtn[0] != null) {" +
        "     conBtn[0].style.color = '" + background + "';" +
        "     conBtn[0].style.background = '" + background + "';" +
        "   }" +

        "   for (var i = 0; i < select.length; i++) {" +
        "    select[i].style.display = 'none';" +
        "   }" +

        "   if (simplecard != null) {" +
        "  const colorsArr = [" +
        "    '#E83737'," +
        "    '#8A13C6'," +
        "    '#FF9933'," +
        "    '#2FB814'," +
        "    '#f4a582'," +
        "    '#b2182b'," +
        "    '#CD1212'," +
        "    '#204DB1'," +
        "    '#672D2D'," +
        "    '#204DB1'," +
        "    '#A720CA'," +
        "    '#2FB814'," +
        "  ];" +
        "      for (var i = 0; i < simplecard.length; i++) {" +
        "        const color = colorsArr[i];" +
        "        simplecard[i].style.background = color;" +
        "      }" +
        "   }" +

        "   var spanElements = document.getElementsByTagName('div');" +
        "   for (var i = 0; i < spanElements.length; i++) {" +
        "      if (spanElements[i]) {" +
        "         spanElements[i].style.color = '" + textColor + "';" +
        "      }" +
        "   }" +
        "if (onFirstExecute) {" +
        getSaveShareScript() +
        getOnShowMoreScript() +
        getScrollToEndEventScript() +
        getImagesScript() +
        getVideoMenuScript() +
        "}" +

        "   var footer = document.getElementById('floor-footer');" +
        "   var daHtml = document.getElementsByClassName('da x728');" +
        "   if (footer != null) {" +
        "        footer.remove();" +
        "   }" +
        "   if (daHtml != null && daHtml[0] != null) {" +
        "        daHtml[0].style.display = 'none';" +
        "   }";

    // The prefix declares isFinish as the text 'true' or 'false' and sets onFirstExecute to true
    // in the same script, so the guarded block above runs on every call.
    javascript = "javascript:var isFinish = '" + isFinish + "';" +
        "var onFirstExecute = true;" +
        javascript;

    // Starts or stretches the repeating injection before this one-shot script is evaluated.
    waitAndInject();
    mWebView.evaluateJavascript(javascript, null);
  }

  /**
   * Resolves resources through act, so it relies on act having been set in onViewCreated.
   */
  private String string(int res) {
    return act.getResources().getString(res);
  }

  /**
   * At most one run is active: when injectHandler exists the counter is set back to 700 and
   * nothing else happens. Otherwise the first tick fires after 700 ms; each tick with the counter
   * below 14000 adds 700, injects getOtherScript, the menu script, the link-scraping script and
   * removeVideoSpinner, and reschedules itself. A fresh run injects at counter values 700 through
   * 13300, 19 times, then clears injectHandler and the counter on the next tick.
   */
  private void waitAndInject() {
    if (injectHandler != null) {
      injectCurrentMillis = 700;
      return;
    }
    // Computed once per run, so a changed override takes effect from the next run on.
    String otherScript = getOtherScript();
    injectCurrentMillis = 700;
    injectHandler = new Handler();
    injectHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        boolean isFinished = injectCurrentMillis >= 14000;
        if (isFinished) {
          injectHandler = null;
          injectCurrentMillis = 0;
        } else {
          injectCurrentMillis += 700;
          try {
            String javascript = "javascript:" +
                otherScript +
                getVideoMenuScript() +
                getVideoLinksScript() +
                removeVideoSpinner();
            mWebView.evaluateJavascript(javascript, null);
            injectHandler.postDelayed(this, 700);
          } catch (Exception ignored) {
            injectHandler.postDelayed(this, 700);
          }
        }
      }
    }, 700);
  }

  /**
   * Returns a page-side timer that runs the menu script every 700 ms: time starts at 14 and drops
   * by one per tick, so the fourteenth tick brings it to 0 and clears the interval after 14 runs.
   */
  protected String executeOnScrollEndScript() {
    getOtherScript();
    return "let time = 14;" +
        "const timeValue = setInterval(function() {" +
        "   time = time - 1;" +
        getVideoMenuScript() +
        "   if (time < 1) {" +
        "      clearInterval(timeValue)" +
        "   }" +
        "}, 700);";
  }

  /**
   * The dialog is shown right after the lookup starts and dismissed first in its callback. Only
   * the first returned VideoInfo is stored: an insert result above 0 shows a snackbar whose Play
   * action opens the video, -2 means it is already stored, and anything else shows a failure
   * toast. A null or empty result only closes the dialog, and exceptions in the callback are
   * swallowed.
   */
  private void addPlaylist(String videoId) {
    ProgressDialog progressDialog = new ProgressDialog(act);
    progressDialog.setMessage("Saving video to playlist");
    YouTubeEndpoint endpoint = new YouTubeEndpoint(act, videoId, videos -> {
      try {
        progressDialog.dismiss();
        if (videos != null && videos.size() != 0) {
          VideoInfo uploadVideo = videos.get(0);
          long inserted = storageManager.insert(uploadVideo);
          if (inserted > 0) {
            Snackbar.make(fragmentRoot, R.string.added_playlist, Snackbar.LENGTH_LONG)
                .setActionTextColor(Color.WHITE)
                .setAction(R.string.play, v -> {
                  openVideoActivity(uploadVideo.getVideoId(), uploadVideo.getVideoId());
                }).show();
          } else if (inserted == -2) {
            Toast.makeText(act, "Video already exists in playlist", Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(act, "Failed to add video to playlist", Toast.LENGTH_LONG).show();
          }
        }
      } catch (Exception ignored) {
      }
    });
    endpoint.execute();
    progressDialog.show();
  }

  /**
   * The script reports through android.onVideoLink, so the result reaches videoLinks later through
   * the bridge rather than through the evaluate callback.
   */
  private void scrapeVideoLinks() {
    String javascript = getVideoLinksScript();
    mWebView.evaluateJavascript(javascript, null);
  }

  /**
   * Tells a full link from a bare id by looking for youtube.com in the text from
   * Utils.getYouTubeId.
   */
  private boolean isLink(String videoId) {
    return videoId.contains("youtube.com");
  }

  /**
   * Removes &index=0, &playnext=0, &index=1 and &playnext=1; the index=1 pattern has a no-digit
   * lookahead, so &index=12 is kept. For watch?v=x&index=1&playnext=1 the result is watch?v=x,
   * while watch?v=x&index=12 comes back unchanged.
   */
  private String checkPlayNextOrIndex(String url) {
    if (url.contains("&index=0")) {
      url = url.replaceAll("&index=0", "");
    }
    if (url.contains("&playnext=0")) {
      url = url.replaceAll("&playnext=0", "");
    }
    if (url.contains("&index=1")) {
      url = url.replaceAll("&index=1(?!\\d)", "");
    }
    if (url.contains("&playnext=1")) {
      url = url.replaceAll("&playnext=1", "");
    }
    return url;
  }

  /**
   * Clicks every icon-button whose JSON text includes Show more; runs in the first-run block of
   * removeUnwanted.
   */
  private String getOnShowMoreScript() {
    return "   var btn = document.getElementsByClassName('icon-button');" +
        "   for (var i = 0; i < btn.length; i++) {" +
        "      var btnjson = JSON.stringify(btn[i]);" +
        "      if (btnjson.includes('Show more')) {" +
        "          btn[i].click();" +
        "      }" +
        "   }";
  }

  /**
   * Hook for subclasses: script text without a javascript: prefix, captured once per waitAndInject
   * run and injected on each tick; empty here.
   */
  protected String getOtherScript() {
    return "";
  }

  /**
   * Hides each c3-material-button-button whose JSON text includes Share or Save playlist.
   */
  private String getSaveShareScript() {
    return "   var btn = document.getElementsByClassName('c3-material-button-button');" +
        "   for (var i = 0; i < btn.length; i++) {" +
        "      var btnjson = JSON.stringify(btn[i]);" +
        "      if (btnjson.includes('Share')) {" +
        "          btn[i].style.display = 'none';" +
        "      }" +
        "      if (btnjson.includes('Save playlist')) {" +
        "          btn[i].style.display = 'none';" +
        "      }" +
        "   }";
  }

  /**
   * Scrolls to the top, then calls android.onScrollEnd on every scroll event that puts scrollY
   * plus window height within 66 px of the body height. Example: body 2000, window 800 and scrollY
   * 1134 give 1934 against 1934, so it fires, and it keeps firing for each scroll inside that
   * zone.
   */
  private String getScrollToEndEventScript() {
    return "window.scrollTo(0, 0);" +
        "document.addEventListener('scroll', function (e) {\n" +
        "    if (Math.round(window.scrollY + window.innerHeight) >= Math.round(document.body.scrollHeight - 66))  {" +
        "        android.onScrollEnd(window.scrollY, window.screen.height);" +
        "    } \n" +
        " });";
  }

  /**
   * Collects hrefs of compact-media-item-image elements that contain watch? and lack &start_radio,
   * and sends them as a JSON array string to onVideoLink, the source of videoLinks for playAll.
   * The returned text carries its own javascript: prefix.
   */
  protected String getVideoLinksScript() {
    return "javascript:   var videoitem = document.getElementsByClassName('compact-media-item-image');" +
        "   var links = [];" +
        "   for (var i = 0; i < videoitem.length; i++) {" +
        "      var link = videoitem[i].href;" +
        "      if (link.includes('watch?') && !link.includes('&start_radio')) {" +
        "         links.push(link);" +
        "      }" +
        "   }" +
        "   android.onVideoLink(JSON.stringify(links));";
  }

  /**
   * Hook for subclasses, appended to each waitAndInject tick; empty here.
   */
  protected String removeVideoSpinner() {
    return "";
  }

  protected String onTabName() {
    return getResources().getString(R.string.tab1Name);
  }

  /**
   * Start page, loaded once in onViewCreated: the first entry of WebApplication.currentChannel.
   */
  protected String onLoadLink() {
    return WebApplication.currentChannel.get(0);
  }

  /**
   * On close a new interstitial is requested so isLoaded can become true again, and only then is
   * the parked intent, if any, started and cleared.
   */
  protected void setAdListener()
  {
    mInterstitialAd.setAdListener(new AdListener() {
      @Override
      public void onAdClosed() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        if (adToGoIntent != null) {
          startActivity(adToGoIntent);
          adToGoIntent = null;
        }
      }
    });
    mAdView.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
      }
    });
  }

  /**
   * Hook called with 0, 100 or the current chrome progress; does nothing here.
   */
  public void setProgress(int progress)
  {

  }

  /**
   * Returns true only when it stepped back in the WebView history, so the caller should handle
   * back itself on false.
   */
  public boolean onBackPressed() {
    if (mWebView != null) {
      if (mWebView.canGoBack()) {
        mWebView.goBack();
        return true;
      }
    }
    return false;
  }

  /**
   * After an error page, the link that failed is loaded again; otherwise the page is reloaded.
   */
  public void onRefresh(View view) {
    if (mWebView != null) {
      if (failedUrl != null) mWebView.loadUrl(failedUrl);
      else mWebView.reload();
      // Cleared after either branch, so one refresh consumes the failed link.
      failedUrl = null;
    }
  }

  /**
   * Set in onViewCreated by casting the host activity.
   */
  private MainActivity navAct = null;

  @Override
  public void onResume() {
    onCanNavigate = true;
    super.onResume();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The null check covers a view destroyed before onViewCreated assigned the manager.
    if (storageManager != null) {
      storageManager.close();
    }
  }

}
