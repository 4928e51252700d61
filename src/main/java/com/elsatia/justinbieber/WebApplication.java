package com.elsatia.justinbieber;

import android.app.Application;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the channel pages the tabs browse; entry i is the start page of tab i + 1.
 */
public class WebApplication extends Application {

    public static List<String> currentChannel = Arrays.asList(
            "https://m.youtube.com/user/justinbieber/videos",
            "https://m.youtube.com/user/justinbieber/playlists",
            "https://m.youtube.com/results?search_query=justin+bieber+songs",
            "https://m.youtube.com/results?search_query=justin+bieber+lyrics",
            "https://m.youtube.com/results?search_query=justin+bieber+live");

    public static List<String> getCurrentChannel() {
        return currentChannel;
    }
}
