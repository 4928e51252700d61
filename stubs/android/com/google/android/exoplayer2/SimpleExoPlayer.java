/* Stand-in for ExoPlayer 2.x as VideoActivity calls it (the served versions lack this API). */
package com.google.android.exoplayer2;

import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the player's state and position and tells its listeners of each change. Preparing reads
 * the media's container; a broken one is reported through onPlayerError.
 */
public class SimpleExoPlayer implements Player {

    private final List<EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long positionMs, resumedAt;

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        positionMs = getCurrentPosition();
        resumedAt = SystemClock.uptimeMillis();
        this.playWhenReady = playWhenReady;
        setState(state);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition) positionMs = 0;
        setState(STATE_BUFFERING);
        try {
            ((ExtractorMediaSource) mediaSource).read();
            resumedAt = SystemClock.uptimeMillis();
            setState(STATE_READY);
        } catch (IOException e) {
            setState(STATE_IDLE);
            for (EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlayerError(new ExoPlaybackException(e));
            }
        }
    }

    public void stop() {
        positionMs = getCurrentPosition();
        setState(STATE_IDLE);
    }

    /** Stops and lets go of the listeners; the player is not used again. */
    public void release() {
        stop();
        listeners.clear();
    }

    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    public long getCurrentPosition() {
        return isPlaying() ? positionMs + SystemClock.uptimeMillis() - resumedAt : positionMs;
    }

    public int getPlaybackState() {
        return state;
    }

    private void setState(int state) {
        this.state = state;
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
