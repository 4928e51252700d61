/* Stand-in for android-youtube-player as VideoActivity calls it (the served versions lack this API). */
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

/**
 * Every callback here has an empty default body, unlike the library's interface, whose callbacks
 * are abstract; AbstractYouTubePlayerListener supplies empty bodies.
 */
public interface YouTubePlayerListener {

    default void onReady(YouTubePlayer youTubePlayer) {
    }

    default void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
    }

    default void onPlaybackQualityChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackQuality playbackQuality) {
    }

    default void onPlaybackRateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackRate playbackRate) {
    }

    default void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
    }

    default void onCurrentSecond(YouTubePlayer youTubePlayer, float second) {
    }

    default void onVideoDuration(YouTubePlayer youTubePlayer, float duration) {
    }

    default void onVideoLoadedFraction(YouTubePlayer youTubePlayer, float loadedFraction) {
    }

    default void onVideoId(YouTubePlayer youTubePlayer, String videoId) {
    }

    default void onApiChange(YouTubePlayer youTubePlayer) {
    }
}
