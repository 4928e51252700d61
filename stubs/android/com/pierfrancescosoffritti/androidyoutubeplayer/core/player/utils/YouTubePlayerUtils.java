/* Stand-in for android-youtube-player as VideoActivity calls it (the served versions lack this API). */
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils;

import androidx.lifecycle.Lifecycle;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

public class YouTubePlayerUtils {

    /** Plays the video when the screen is in front, else only cues it. */
    public static void loadOrCueVideo(YouTubePlayer youTubePlayer, Lifecycle lifecycle,
            String videoId, float startSeconds) {
        if (lifecycle.getCurrentState() == Lifecycle.State.RESUMED) {
            youTubePlayer.loadVideo(videoId, startSeconds);
        } else {
            youTubePlayer.cueVideo(videoId, startSeconds);
        }
    }
}
