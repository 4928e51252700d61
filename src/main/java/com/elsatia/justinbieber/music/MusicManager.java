/*
 * Playback contract that the player screens call through the bound service: song list and current
 * id, position and duration, play, pause and load state, starting by item or by id, seeking, next
 * and previous, repeat and shuffle flags, and downloads.
 */
package com.elsatia.justinbieber.music;

import com.elsatia.justinbieber.utils.VideoInfo;

import java.util.List;

public interface MusicManager {

    void setListener(MusicService.Listener listener);

    MusicService.Listener getListener();

    int getCurSongId();
    void setSong(List<VideoInfo> songList);

    int getCurrentPosition();

    int getDuration();

    boolean isDownloading();

    boolean isPaused();

    boolean isPlaying();

    boolean isLoading();

    void seekTo(int time);

    /**
     * A bare null literal matches both start overloads, so callers cast it to VideoInfo to pick
     * this one.
     */
    int start(VideoInfo songInfo);

    int getSongID(VideoInfo songInfo);

    VideoInfo start(int id);

    VideoInfo getCurrentSong();

    void setCurSongId(int id);

    VideoInfo getSong(int index);

    List<VideoInfo> getSongs();

    boolean pause();

    void stop();

    void loadMusic(VideoInfo info , boolean play , boolean forceDownload);

    VideoInfo getSongData(int id);

    /**
     * MusicDetail treats a null result from next or prev as no move.
     */
    VideoInfo next();

    VideoInfo prev();

    void resetToLocal(boolean loadLocal);

    void setSongRepeat(boolean value);

    void setSongShuffle(boolean value);

    boolean isSongShuffle();

    boolean isSongRepeat();
    void downloadFile(final VideoInfo songInfo , boolean forward);
}
