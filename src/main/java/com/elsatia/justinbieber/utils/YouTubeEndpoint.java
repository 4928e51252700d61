/*
 * Looks up one YouTube video by id off the main thread and hands the result to a listener.
 * doInBackground builds a client on rootUrl and asks the videos endpoint for snippet and
 * statistics. It then asks the channels endpoint for the uploader's title and turns both answers
 * into one VideoInfo. Any failure, including a video count other than one, is logged and leaves
 * the list empty, so the listener gets one entry or none. onPostExecute then calls the listener on
 * the main thread.
 */
package com.elsatia.justinbieber.utils;

import android.app.Activity;
import android.os.AsyncTask;

import com.elsatia.justinbieber.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YouTubeEndpoint extends AsyncTask<Void, Void, List<VideoInfo>> {

    public interface ExecuteListener {
        void onExecute(List<VideoInfo> videos);
    }

    private static final String APP_NAME = "YouTubePlayer_SampleApp";

    /**
     * Where the YouTube Data API is asked.
     */
    public static String rootUrl = YouTube.DEFAULT_ROOT_URL;

    private String videoId;
    private Activity act;
    private ExecuteListener executeListener;
    /**
     * Result list owned by this task; doInBackground adds at most one entry and returns this same
     * list.
     */
    private List<VideoInfo> videos;


    public YouTubeEndpoint(Activity act, String videoId, ExecuteListener executeListener) {
        videos = new ArrayList<>();
        this.act = act;
        this.videoId = videoId;
        this.executeListener = executeListener;
    }

    @Override
    protected List<VideoInfo> doInBackground(Void... voids) {
        try {
            YouTube endpoint = buildYouTubeEndpoint();
            YouTube.Videos.List videoRequest = buildVideosListQuery(endpoint, videoId);
            VideoListResponse response = videoRequest.execute();

            // Exactly one item is required; the throw below lands in the catch, so an unknown id
            // gives an empty list.
            if (response.getItems().size() == 1) {
                Video video = response.getItems().get(0);
                String videoTitle = video.getSnippet().getTitle();
                String videoThumb = video.getSnippet().getThumbnails().getMedium().getUrl();

                YouTube.Channels.List channelRequest = buildChannelsListQuery(endpoint, video.getSnippet().getChannelId());
                ChannelListResponse channelsResponse = channelRequest.execute();
                // An empty channel list makes get(0) throw, and the catch below handles it like
                // any other failure.
                Channel channel = channelsResponse.getItems().get(0);

                String channelTitle = channel.getSnippet().getTitle();

                VideoInfo info = new VideoInfo();
                info.setVideoId(videoId);
                info.setSongName(videoTitle);
                // The artist name is set to the video title as well.
                info.setArtistName(videoTitle);
                // Keeps the first ten characters of publishedAt, the year-month-day part of an ISO
                // 8601 timestamp.
                info.setDate(video.getSnippet().getPublishedAt().substring(0, 10));
                info.setViewsCount(video.getStatistics().getViewCount() + "");
                info.setChannelTitle(channelTitle);
                info.setSongContent(video.getSnippet().getDescription());
                info.setThumbnail(videoThumb);

                videos.add(info);

            } else {
                throw new RuntimeException("There should be exactly one video with the specified id");
            }
        } catch (Exception e) {
            Console.log(e);
        }
        return videos;
    }

    @Override
    protected void onPostExecute(List<VideoInfo> result) {
        super.onPostExecute(result);
        // Runs on the main thread with the list from doInBackground; executeListener must not be
        // null.
        executeListener.onExecute(result);
    }

    /**
     * Builds a videos list query for the snippet and statistics of one YouTube video.
     */
    private YouTube.Videos.List buildVideosListQuery(YouTube endpoint, String videoId) throws IOException {
        List<String> part = new ArrayList<>();
        part.add("snippet");
        part.add("statistics");
        // setFields trims the response to the listed properties, and the key from resources is
        // sent with the request.
        return endpoint
                .videos()
                .list(part)
                .setFields("items(" +
                        "id," +
                        "contentDetails/duration," +
                        "statistics/viewCount," +
                        "snippet/title," +
                        "snippet/channelId," +
                        "snippet/description," +
                        "snippet/publishedAt," +
                        "snippet/thumbnails/medium/url" +
                        ")")
                .setId(Collections.singletonList(videoId))
                .setKey(getYoutubeDataApiKey());
    }

    /**
     * Fetches only the title of the given channel, with the same key.
     */
    private YouTube.Channels.List buildChannelsListQuery(YouTube endpoint, String channelId) throws IOException {
        return endpoint
                .channels()
                .list(Collections.singletonList("snippet"))
                .setFields("items(snippet(title))")
                .setId(Collections.singletonList(channelId))
                .setKey(getYoutubeDataApiKey());
    }

    /**
     * Reads the key from string resources through the activity, so act must still be usable while
     * the task runs.
     */
    private String getYoutubeDataApiKey() {
        return act.getResources().getString(R.string.youtube_data_api_key);
    }


    /**
     * Returns an object that lets you make API requests.
     */
    private static YouTube buildYouTubeEndpoint() {
        // Builds a new client for each task, with no request initializer and the value of rootUrl
        // at that moment.
        return new YouTube.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
                .setApplicationName(APP_NAME)
                .setRootUrl(rootUrl)
                .build();
    }
}
