/* Stand-in for android-youtube-player as VideoActivity calls it (the served versions lack this API). */
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleObserver;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController;

import java.util.ArrayList;
import java.util.List;

/**
 * Streams nothing: its player keeps the video id, state and second, moves one second a second
 * while playing, and reports each change to its listeners. Every video lasts VIDEO_SECONDS.
 */
public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {

    /**
     * Each video reports this fixed 240-second duration, unlike the library, which reports the
     * loaded video's own length.
     */
    public static final float VIDEO_SECONDS = 240;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerUiController uiController = new PlayerUiController(this);
    private final Player player = new Player();

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in always fills its parent. */
    public void enterFullScreen() {
    }

    public PlayerUiController getPlayerUiController() {
        return uiController;
    }

    /** The listener hears onReady once the player is set up, after this call returns. */
    public boolean addYouTubePlayerListener(YouTubePlayerListener listener) {
        // Posted at once, whereas the library calls onReady only after its embedded web player has
        // loaded.
        handler.post(() -> listener.onReady(player));
        return player.addListener(listener);
    }

    public void release() {
        player.pause();
        player.listeners.clear();
    }

    /**
     * Plays no media and only counts seconds on the main looper; the library's player drives an
     * embedded web page instead.
     */
    private class Player implements YouTubePlayer {

        private final List<YouTubePlayerListener> listeners = new ArrayList<>();
        private final Runnable tick = this::tick;
        private String videoId;
        private float second;

        @Override
        public void loadVideo(String videoId, float startSeconds) {
            cueVideo(videoId, startSeconds);
            play();
        }

        @Override
        public void cueVideo(String videoId, float startSeconds) {
            handler.removeCallbacks(tick);
            this.videoId = videoId;
            second = startSeconds;
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onVideoId(this, videoId);
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onVideoDuration(this, VIDEO_SECONDS);
            setState(PlayerState.VIDEO_CUED);
        }

        @Override
        public void play() {
            if (videoId == null) return;
            handler.removeCallbacks(tick);
            setState(PlayerState.PLAYING);
            reportSecond();
            handler.postDelayed(tick, 1000);
        }

        @Override
        public void pause() {
            handler.removeCallbacks(tick);
            if (videoId != null) setState(PlayerState.PAUSED);
        }

        @Override
        public void seekTo(float time) {
            second = Math.max(0, Math.min(time, VIDEO_SECONDS));
            reportSecond();
        }

        @Override
        public boolean addListener(YouTubePlayerListener listener) {
            return listeners.add(listener);
        }

        @Override
        public boolean removeListener(YouTubePlayerListener listener) {
            return listeners.remove(listener);
        }

        private void tick() {
            second = Math.min(second + 1, VIDEO_SECONDS);
            if (second >= VIDEO_SECONDS) {
                setState(PlayerState.ENDED);
            } else {
                handler.postDelayed(tick, 1000);
            }
            reportSecond();
        }

        private void reportSecond() {
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onCurrentSecond(this, second);
        }

        private void setState(PlayerState state) {
            for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onStateChange(this, state);
        }
    }
}
