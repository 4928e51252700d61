/*
 * Loads a fixed page in a WebView and injects script that polls that page for download links. The
 * script reports back through a Java object exposed to the page as "android", and that object
 * shows each result in a Toast. onPageFinished runs the audio script on every page that finishes
 * loading. Navigation stays inside the WebView only for URLs containing a fixed substring. All
 * other URLs are blocked, and those ending in ".mp3" are shown in a Toast.
 */
package com.elsatia.justinbieber.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elsatia.justinbieber.R;

public class SaveFromFragment extends Fragment {

    private Activity act;
    private WebView mWebView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        act = getActivity();

        mWebView = view.findViewById(R.id.myWebView);

        // The page needs JavaScript for the injected scripts and the bridge object; DOM storage is
        // enabled for the page's own scripts.
        WebSettings webSettings = mWebView.getSettings();
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        // "android" is the global name the injected scripts use to call MyJavaScriptInterface.
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "android");
        mWebView.loadUrl(onLoadLink());
    }

    /**
     * Script fills the form field with a fixed video address, clicks submit after 100 ms, then
     * checks once a second, 17 times at most (about 17 s). It prefers the second link when its
     * title contains '360', otherwise takes the first, and reports it through onVideoLink.
     */
    void loadVideoLink(WebView webView) {
        String javaScriptCode = "javascript:   var body = document.getElementsByTagName('html');   if (body != null && body[0] != null) {   }" +
                "setTimeout(function () {   var urlInput = document.getElementById('sf_url');   if (urlInput != null) {       document.getElementById('sf_url').value = '" + "https://www.youtube.com/watch?v=-wts5viH28E" + "';       document.getElementById('sf_submit').click();   }" +
                "}, 100);" +
                "let time = 17;const timeValue = setInterval(function() {   time = time - 1;   var link = document.getElementsByClassName('link link-download no-downloadable subname ga_track_events');   if (link != null) {      if (link[1] != null && link[1].title.includes('360')) {         android.onVideoLink(link[1].download, link[1].href);         clearInterval(timeValue)      } else if (link[0] != null) {         android.onVideoLink(link[0].download, link[0].href);         clearInterval(timeValue)      }   }   if (time <= 0) {      clearInterval(timeValue)   }}, 1000);";
        mWebView.evaluateJavascript(javaScriptCode, null);
    }

    /**
     * Script checks once a second, 17 times at most, for the first element with class 'dl-btns'
     * and clicks its first list item; it sends nothing back to Java.
     */
    void loadAudioLink(WebView webView) {
        String javaScriptCode = "javascript:var body = document.getElementsByTagName('html');" +
                "let time = 17;const timeValue = setInterval(function() {   time = time - 1;   var dlLink = document.getElementsByClassName('dl-btns');   if (dlLink != null && dlLink[0] != null) {      var link = dlLink[0].getElementsByTagName('li');      link[0].click();      clearInterval(timeValue)   }   if (time <= 0) {      clearInterval(timeValue)   }}, 1000);";
        mWebView.evaluateJavascript(javaScriptCode, null);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself.
            if (url.contains("savefrom")) {
                return false;
            }

            // Returning true below blocks every other URL; only ".mp3" addresses are shown to the
            // user first.
            if (url.endsWith(".mp3"))
                Toast.makeText(act, " " + url, Toast.LENGTH_LONG).show();
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Runs after each finished page, including pages reached by navigation, so the polling
            // script can start more than once.
            loadAudioLink(mWebView);

            super.onPageFinished(view, url);
        }
    }

    class MyJavaScriptInterface {

        @JavascriptInterface
        public void onVideoLink(String title, String link) {
            Toast.makeText(act, title + " " + link, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void onAudioLink(String title, String link) {
            Toast.makeText(act, title + " " + link, Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Start page for the WebView; subclasses can override it.
     */
    protected String onLoadLink() {
        return "https://mp3pro.xyz/8EJ3zbKTWQ8";
    }
}
